package com.telnovel.weather.DataClasses;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Builds tile URLs from String.format templates. Each template receives x, y and z, in that order.
 */
public class MapTileProvider extends CachingUrlTileProvider {
    public String Name;
    public int Value;
    private int mTileWidth;
    private int mTileHeight;
    public String Licence;
    public int MaxZoom;
    public int MinZoom;
    public List<String> Url;
    public long Time;
    Random rnd = new Random();

    /**
     * @param context   context
     * @param name      full name
     * @param value     id value
     * @param maxZoom   maximum zoom (0 - no limit)
     * @param minZoom   minimum zoom
     * @param w         tile width in pixels
     * @param h         tile height in pixels
     * @param licence   license name
     * @param time      time value passed to the url format
     * @param urlString tile layer url
     */
    public MapTileProvider(Context context, String name, int value, int maxZoom, int minZoom, int w, int h,
                           String licence, long time, String... urlString) {
        super(context, w, h);
        Name = name;
        Value = value;
        mTileWidth = w;
        mTileHeight = h;
        Licence = licence;
        MaxZoom = maxZoom;
        MinZoom = minZoom;
        // Templates are copied into a new list. At least one is needed, because an empty list
        // makes nextInt(0) throw in getTileUrl.
        Url = new ArrayList<>();
        for (String url : urlString)
            Url.add(url);
        Time = time;
    }

    /**
     * Time stays 0 here, so a single template is formatted without a time argument.
     */
    public MapTileProvider(Context context, String name, int value, int maxZoom, int minZoom, int w, int h,
                           String licence, String... urlString) {
        super(context, w, h);
        Name = name;
        Value = value;
        mTileWidth = w;
        mTileHeight = h;
        Licence = licence;
        MaxZoom = maxZoom;
        MinZoom = minZoom;
        Url = new ArrayList<>();
        for (String url : urlString)
            Url.add(url);
    }

    @Override
    public String getTileUrl(int x, int y, int z) {
        String url;

        // Zooms above MaxZoom get no URL. A MaxZoom of 0 means there is no upper limit.
        if (MaxZoom != 0 && MaxZoom < z) {
            return null;
        }

        // Positional specifiers set the order. With x=5, y=7 and z=3, "%3$d/%1$d/%2$d" gives
        // "3/5/7".
        if (Url.size() == 1) {
            // A nonzero Time is passed as the fourth argument, for templates that reference it.
            if (Time == 0)
                url = String.format(Url.get(0), x, y, z);
            else
                url = String.format(Url.get(0), x, y, z, Time);
        } else {
            // With several templates, one is picked at random on each call, and Time is never
            // passed.
            url = String.format(Url.get(rnd.nextInt(Url.size())), x, y, z);
        }
        return url;
    }
}
