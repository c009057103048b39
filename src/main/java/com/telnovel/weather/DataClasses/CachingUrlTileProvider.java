package com.telnovel.weather.DataClasses;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;

/**
 * Tile provider whose tiles are images at the subclass's URLs, loaded through the image loader's
 * memory and disk caches (MapHelper's clear button empties both).
 */
public abstract class CachingUrlTileProvider implements TileProvider {
    private int mTileWidth;
    private int mTileHeight;
    private DisplayImageOptions mOptions;

    public CachingUrlTileProvider(Context ctx, int width, int height) {
        mTileWidth = width;
        mTileHeight = height;
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(ctx));
        mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    /**
     * null means there is no tile at these coordinates.
     */
    public abstract String getTileUrl(int x, int y, int zoom);

    @Override
    public Tile getTile(int x, int y, int zoom) {
        String url = getTileUrl(x, y, zoom);
        if (url == null) return NO_TILE;

        // null when the image can't be loaded, so the map may ask again later.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url, mOptions);
        if (bitmap == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return new Tile(mTileWidth, mTileHeight, stream.toByteArray());
    }
}
