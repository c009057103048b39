/*
 * Drives a rainfall radar view on a Google map: thirteen semi-transparent tile overlays, one per
 * 10-minute radar frame going back two hours from the latest 10-minute mark, with one shown at a
 * time. The constructor wires the buttons and seek bar, which all share rainfall_index (0 newest,
 * 12 oldest) and hold it as seek bar progress 12 minus the index. Button presses and animation
 * steps therefore reach LoadRainFallMap through onProgressChanged. LoadActualRainfall must be
 * called first: it fixes the radar time in cal and requests one radar tile for that time.
 * LoadRainfallData then builds the overlays, shows the newest frame and moves the camera. Camera
 * changes pass through CheckZoom, which snaps to whole zoom levels and stores each city's zoom
 * once loading is done.
 */
package com.telnovel.weather.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telnovel.weather.DataClasses.MapTileProvider;
import com.telnovel.weather.DataClasses.OpenWeather.OpenWeatherActual;
import com.telnovel.weather.R;

import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class MapHelper {

    private Context ctx;
    private LatLng coords;
    private Handler _mHandler;
    private GoogleMap mMap;
    private SeekBar sbRadarDateTime;
    String city;
    int selection;

    private static final int MAPLAYER_GOOGLE_MAXZOOM = 8;
    private static final int MAPLAYER_RAINFALL = 8;
    /**
     * Highest frame index; with index 0 there are 13 frames, spanning 0 to 120 minutes before the
     * radar time.
     */
    private static final int MAX_RAINFALL_INDEX = 12;
    /**
     * Radar time of the newest frame, rounded down to a 10-minute mark by LoadActualRainfall;
     * LoadRainFallMap and LoadRainfallData read it, so neither may run before it is set.
     */
    private Calendar cal;
    private TextView tvRadarDateTime;
    private Button btnAnimate;
    private Button btnNext;

    /**
     * weather must carry coord. Nothing is drawn until LoadActualRainfall runs.
     */
    public MapHelper(final Context ctx, GoogleMap mMap, TextView tvLicence, Button btnPreviousMap,
                     Button btnAnimate, Button btnNext, TextView tvRadarDateTime,
                     Button btnRefresh, final SeekBar sbRadarDateTime, OpenWeatherActual weather, String city) {
        this.ctx = ctx;
        this.mMap = mMap;
        this.tvRadarDateTime = tvRadarDateTime;
        this.btnAnimate = btnAnimate;
        this.btnNext = btnNext;
        this.coords = new LatLng(weather.coord.lat, weather.coord.lon);
        this.sbRadarDateTime = sbRadarDateTime;
        this.city = city;

        //Initialize ImageLoader
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(ctx));

        //Clear ImageLoader Cache
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();

        // The seek bar listener is attached further down, so this only positions the bar on the
        // newest frame: progress 12 for index 0.
        sbRadarDateTime.setProgress(MAX_RAINFALL_INDEX - rainfall_index);

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Every camera change, including the zoom moves CheckZoom starts itself, is
                // checked here and may be saved.
                CheckZoom();
            }
        });

        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Log.e("E", "onMapLoaded");
            }
        });

        //Set OnClickListener to MapNext button
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next steps to a newer frame; past the newest it wraps to the oldest. Example:
                // index 0 becomes -1, then 12, so progress goes to 0.
                rainfall_index--;
                if (rainfall_index < 0) {
                    rainfall_index = MAX_RAINFALL_INDEX;
                }
                // Changing the progress fires onProgressChanged, which shows the frame; the
                // buttons never call LoadRainFallMap directly.
                sbRadarDateTime.setProgress(MAX_RAINFALL_INDEX - rainfall_index);
            }
        });

        //Set OnClickListener to MapPrevious button
        btnPreviousMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous steps to an older frame, wrapping from 12 back to 0, which is progress
                // 12.
                rainfall_index++;
                if (rainfall_index > MAX_RAINFALL_INDEX) {
                    rainfall_index = 0;
                }
                sbRadarDateTime.setProgress(MAX_RAINFALL_INDEX - rainfall_index);
            }
        });
        //set OnClickListener to Animate Button
        this.btnAnimate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animate();
            }
        });

        //Set OnClickListener to MapRefresh Button
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both ImageLoader caches are emptied along with the overlay tile cache below.
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
                // Only the newest overlay (index 0) has its tile cache dropped, once the overlays
                // are built.
                if (rainfallTileOverlayList != null && rainfallTileOverlayList.size() > 0)
                    rainfallTileOverlayList.get(0).clearTileCache();
            }
        });

        sbRadarDateTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The overlays are shown once LoadRainfallData has built them; before that only the
                // index changes, and the load starts again from the newest frame.
                rainfall_index = MAX_RAINFALL_INDEX - sbRadarDateTime.getProgress();
                if (rainfallTileOverlayList != null) LoadRainFallMap();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    //Show the rainfall overlay for the selected radar time
    private MapTileProvider _currentProvider = null;
    /**
     * Selected frame: 0 is the radar time in cal, each step 10 minutes earlier, up to
     * MAX_RAINFALL_INDEX.
     */
    private int rainfall_index = 0;
    /**
     * Needs cal and the built overlay list; the index must lie in 0 to 12 for the get below.
     */
    private void LoadRainFallMap() {
        //Date Time Format
        java.text.Format df = DateFormat.getDateFormat(ctx);
        java.text.Format tf = DateFormat.getTimeFormat(ctx);
        long ticks = cal.getTimeInMillis()/1000;
        // 600 seconds per step. Example: cal at 14:50 and index 3 takes off 1800 seconds, so the
        // label shows 14:20.
        ticks -= rainfall_index * 60 * 10;

        //Each index step is 10 minutes before the current radar time
        rainfallTileOverlayList.get(rainfall_index).setVisible(true);
        for (int i = 0; i < rainfallTileOverlayList.size(); i++) {
            if (i != rainfall_index) {
                rainfallTileOverlayList.get(i).setVisible(false);
            }
        }
        // Back to milliseconds for Date; the label uses the device's own date and time formats.
        Date dt = new Date(ticks * 1000);
        tvRadarDateTime.setText(df.format(dt) + " " + tf.format(dt));
    }

    Thread tAnimate = null;
    boolean stopAnimate = true;
    private void Animate() {
        // The button text is the toggle state: the animate label starts the animation, any other
        // text stops it.
        if (btnAnimate.getText().toString().equals(ctx.getString(R.string.animate))) {
            stopAnimate = false;
            btnAnimate.setText(R.string.stop);
            // The Handler is bound to the thread that runs this click handler, so the posts below
            // run there, where views and the map may be touched.
            _mHandler = new Handler();
            tAnimate = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Once a second the background thread clicks btnNext on the handler's thread,
                    // so frames move toward the newest and then wrap to the oldest.
                    while (!stopAnimate) {
                        _mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                btnNext.performClick();
                            }
                        });
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            Log.e("E", "" +ex.getMessage());
                            // An interrupt during the sleep also ends the loop.
                            stopAnimate = true;
                        }
                    }
                }
            });
            tAnimate.start();
        } else {
            // The interrupt wakes the thread from its sleep, so it ends before another animation
            // can start.
            stopAnimate = true;
            tAnimate.interrupt();
            btnAnimate.setText(R.string.animate);
        }
    }

    /**
     * Must run before any overlay exists; a later call moves cal to the current 10-minute mark,
     * while LoadRainfallData keeps an existing non-empty overlay list.
     */
    public void LoadActualRainfall() {
        //Set Radar time to last radar update time
        cal = Calendar.getInstance();
        // Rounds down to the latest 10-minute mark: 14:57:33 becomes 14:50:00. Milliseconds
        // remain, but every use divides by 1000 and drops them.
        cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) - cal.get(Calendar.MINUTE) % 10);
        cal.set(Calendar.SECOND, 0);

        //Request the current radar tile with a random parameter, then build the overlays whether it loads or not
        Random r = new Random();
        // The URL is the radar base, the radar time in Unix seconds, then the tile path; the
        // random rnd value makes repeated calls ask for a different URL.
        ImageLoader.getInstance().loadImage(
                GetRadarUrl() + cal.getTimeInMillis()/1000 + "/72-45-7-1-256.png?rnd=" + r.nextInt(20000) + "&color=0" +
                "&apikey=YOUR_API_KEY",
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        LoadRainfallData();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        LoadRainfallData();
                    }
                }
        );
    }

    /** The radar tile server, from the pref_radar_url setting. */
    private String GetRadarUrl() {
        // Without a saved value the public RainViewer tile cache is used. A timestamp is appended
        // directly to this value, so it needs a trailing slash.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_radar_url", "https://tilecache.rainviewer.com/");
    }

    /**
     * Built by LoadRainfallData; element i is the frame i steps before cal. It stays null until
     * then, which the seek bar and refresh listeners check.
     */
    private List<TileOverlay> rainfallTileOverlayList;
    private void LoadRainfallData() {
        // Every load starts on the newest frame.
        rainfall_index = 0;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        //Load only once
        if (rainfallTileOverlayList == null || rainfallTileOverlayList.size() == 0) {
            // An existing but empty list is rebuilt as well.
            rainfallTileOverlayList = new ArrayList<>();
            String radarUrl = GetRadarUrl();
            //Add RainFallMap
            for (int i = 0; i <= MAX_RAINFALL_INDEX; i++) {
                //Radar Time
                long ticks = cal.getTimeInMillis()/1000;
                // Frame time in Unix seconds; for example, i = 12 is 7200 seconds, two hours,
                // before cal.
                ticks -= i * 60 * 10;

                // Each provider receives its own frame time as ticks and the same URL template
                // with positional placeholders.
                MapTileProvider provider = new MapTileProvider(ctx, ctx.getString(R.string.map_layer8), MAPLAYER_RAINFALL,
                        MAPLAYER_GOOGLE_MAXZOOM, 0, 256, 256, null, ticks,
                        new String[]{radarUrl + "%4$s/%1$s-%2$s-%3$s-1-256.png?color=1" +
                                "&apikey=YOUR_API_KEY"});
                // zIndex grows with position, 2 for the newest up to 14 for the oldest, so older
                // frames stack above newer ones.
                TileOverlayOptions rainfallTileOverlayOptions = new TileOverlayOptions().tileProvider(provider).zIndex(rainfallTileOverlayList.size() + 2);
                TileOverlay rainfallTileOverlay = mMap.addTileOverlay(rainfallTileOverlayOptions);
                rainfallTileOverlayList.add(rainfallTileOverlay);
                // 40% transparency lets the base map show through; each overlay starts hidden and
                // LoadRainFallMap reveals one.
                rainfallTileOverlay.setTransparency(0.40f);
                rainfallTileOverlay.clearTileCache();
                rainfallTileOverlay.setVisible(false);
            }
        }

        // A reload (the helper is reused on refresh) puts the seek bar back on the newest frame too.
        sbRadarDateTime.setProgress(MAX_RAINFALL_INDEX - rainfall_index);
        // setProgress fires the listener only when the progress actually changes, so the newest
        // frame is shown here explicitly.
        LoadRainFallMap();

        // Move the camera to the city with its saved zoom.
        float currentZoom = WeatherHelper.GetZoomForCity(ctx, city);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(coords).zoom(currentZoom).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // Set only now, so CheckZoom does not store zoom levels from camera moves made before the
        // first load.
        loaded = true;
    }

    /**
     * Last zoom saved; starting at 0 means the first whole zoom level seen after loading is
     * stored.
     */
    private float oldZoom = 0;
    private boolean loaded = false;

    private void CheckZoom() {
        float zoom = mMap.getCameraPosition().zoom;

        //Snap fractional zoom to a whole zoom level
        if (zoom % 1 > 0) {
            // Example: 7.6 becomes 7 and the camera is animated there; that move raises another
            // camera change, which then sees a whole level. A failure to start the animation is
            // only logged.
            zoom = (float) Math.floor(zoom);
            try {
                mMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
            } catch (Exception ex) {
                Log.e("E", "" + ex.getMessage());
            }
        }

        //Custom provider MIN-MAX Zoom levels
        if (_currentProvider != null && _currentProvider.MaxZoom != 0) {
            float maxZoom = _currentProvider.MaxZoom;
            float minZoom = _currentProvider.MinZoom;

            if (zoom > maxZoom) {
                mMap.animateCamera(CameraUpdateFactory.zoomTo(maxZoom));
                zoom = maxZoom;
            }
            if (zoom < minZoom) {
                mMap.animateCamera(CameraUpdateFactory.zoomTo(minZoom));
                zoom = minZoom;
            }
        }

        //Save to settings if not equal
        if (loaded && oldZoom != zoom) {
            WeatherHelper.SetZoomForCity(ctx, city, (int) zoom);
            oldZoom = zoom;
        }
    }

}
