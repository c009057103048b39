/*
 * Shows one city's current weather, moon phase, a forecast list and a rainfall radar map, driven
 * by WeatherForecastService. onCreateView wires the views through InitLayout and calls
 * LoadWeather, which sets the fragment as the service's eventsender and asks it to update the
 * city; the service can then report back through onEventSend, which handles "loading", "unloading"
 * and an empty message. On the empty message the forecast and current records are read from the
 * service, the views are filled and the map is requested asynchronously, after which setUpMap
 * builds the radar helper from the stored current record. The MapView needs its lifecycle
 * forwarded, which the resume, pause, destroy, low-memory and save-state overrides do.
 */
package com.telnovel.weather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.telnovel.weather.Adapters.ForecastRAdapter;
import com.telnovel.weather.Business.OnEventListener;
import com.telnovel.weather.DataClasses.OpenWeather.OpenWeatherActual;
import com.telnovel.weather.DataClasses.OpenWeather.OpenWeatherForecast;
import com.telnovel.weather.DataClasses.OpenWeather.OpenWeatherListItem;
import com.telnovel.weather.DataClasses.OpenWeather.OpenWeatherWeather;
import com.telnovel.weather.Helpers.MapHelper;
import com.telnovel.weather.Helpers.WeatherHelper;
import com.telnovel.weather.Services.WeatherForecastService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class WeatherFragmentByDay extends Fragment implements OnEventListener {

    /**
     * Current-conditions record from the last render; setUpMap requires it and hands it to
     * MapHelper.
     */
    OpenWeatherActual weather;
    /**
     * City key passed to the service and used as the fallback label; nothing in this class assigns
     * it.
     */
    public String city;
    ArrayList<OpenWeatherListItem> mList = new ArrayList<>();
    WeatherForecastService weatherService;

    LinearLayout llGPs;
    ImageView ivMoonPhase;
    LinearLayout llInternet;
    TextView tvLoading;
    Button btnLocalitySetting;
    Button btnWifi;
    RecyclerView rvList;
    ForecastRAdapter adapter;
    SwipeRefreshLayout swiperefresh;
    TextView tvCity;
    TextView tvTemperature;
    TextView tvForecast;
    TextView tvPressure;
    TextView tvHumidity;
    TextView tvWindSpeed;
    TextView tvClouds;
    TextView tvWeatherString;
    FrameLayout llIcon;
    TextView tvDate;
    TextView tvMoonPhase;
    LinearLayout llUpdateDate;
    TextView tvUpdateActual;
    TextView tvUpdateForecast;
    MapView mMapView;
    TextView tvLicence;
    Button btnPrevious;
    Button btnNext;
    Button btnAnimate;
    TextView tvRadarDateTime;
    /**
     * Copied into each new ForecastRAdapter.
     */
    int mode = 0;
    MapHelper mapHelper;
    Button btnClear;
    ScrollView svScroll;
    SeekBar sbRadarDateTime;
    /**
     * True when the wind-speed setting is "0" or unset; read once in onCreate, so a change applies
     * only when the fragment is created again.
     */
    private boolean windSpeedMS = true;

    /**
     * The argument is not stored; the city loaded is whatever the public city field holds when
     * LoadWeather runs.
     */
    public static WeatherFragmentByDay newInstance(String param1) {
        return new WeatherFragmentByDay();
    }

    public WeatherFragmentByDay() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        windSpeedMS = (PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(SettingsActivity.WIND_SPEED_PREF, "0").equals("0"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_weather_by_day, container, false);
        InitLayout(rootView, savedInstanceState);
        // If UpdateCity returns true the data is rendered at once, without waiting for a callback.
        LoadWeather(false);

        return rootView;
    }

    public void LoadWeather(boolean force) {
        rvList.setVisibility(View.VISIBLE);
        // A service instance is fetched on each load and this fragment is set as its eventsender,
        // so its callbacks arrive in onEventSend(String).
        weatherService = WeatherForecastService.Load(getContext(), null);
        weatherService.eventsender = this;
        boolean result = false;
        try {
            // force comes from the caller: false on first display, true from swipe-to-refresh.
            result = weatherService.UpdateCity(city, true, true, force, true);
        } catch (IOException e) {
            // On IOException result stays false and nothing is rendered here.
            Log.e("E", "E", e);
        }
        if (result) {
            // update false leaves tvLoading's visibility unchanged.
            onEventSend("", false);
        }
    }

    private void InitLayout(View rootView, Bundle savedInstanceState) {
        llGPs = (LinearLayout) rootView.findViewById(R.id.llGPs);
        llInternet = (LinearLayout) rootView.findViewById(R.id.llInternet);
        tvLoading = (TextView) rootView.findViewById(R.id.tvLoading);
        btnLocalitySetting = (Button) rootView.findViewById(R.id.btnLocalitySetting);
        btnWifi = (Button) rootView.findViewById(R.id.btnWifi);
        rvList = (RecyclerView) rootView.findViewById(R.id.rvList);
        swiperefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        tvCity = (TextView) rootView.findViewById(R.id.tvCity);
        tvTemperature = (TextView) rootView.findViewById(R.id.tvTemperature);
        tvForecast = (TextView) rootView.findViewById(R.id.tvForecast);
        tvPressure = (TextView) rootView.findViewById(R.id.tvPressure);
        tvHumidity = (TextView) rootView.findViewById(R.id.tvHumidity);
        tvWindSpeed = (TextView) rootView.findViewById(R.id.tvWindSpeed);
        tvClouds = (TextView) rootView.findViewById(R.id.tvClouds);
        tvWeatherString = (TextView) rootView.findViewById(R.id.tvWeatherString);
        llIcon = (FrameLayout) rootView.findViewById(R.id.llIcon);
        ivMoonPhase = (ImageView) rootView.findViewById(R.id.ivMoonPhase);
        tvDate = (TextView) rootView.findViewById(R.id.tvDate);
        tvMoonPhase = (TextView) rootView.findViewById(R.id.tvMoonPhase);
        llUpdateDate = (LinearLayout) rootView.findViewById(R.id.llUpdateDate);
        tvUpdateActual = (TextView) rootView.findViewById(R.id.tvUpdateActual);
        tvUpdateForecast = (TextView) rootView.findViewById(R.id.tvUpdateForecast);
        // A recreated view brings a new map: the earlier MapView is destroyed, and a new helper is
        // built for the new map and buttons.
        if (mMapView != null) mMapView.onDestroy();
        mapHelper = null;
        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        tvLicence = (TextView) rootView.findViewById(R.id.tvLicence);
        btnPrevious = (Button) rootView.findViewById(R.id.btnPrevious);
        btnAnimate = (Button) rootView.findViewById(R.id.btnAnimate);
        btnNext = (Button) rootView.findViewById(R.id.btnNext);
        tvRadarDateTime = (TextView) rootView.findViewById(R.id.tvRadarDateTime);
        btnClear = (Button) rootView.findViewById(R.id.btnClear);
        svScroll = (ScrollView) rootView.findViewById(R.id.svScroll);
        sbRadarDateTime = (SeekBar) rootView.findViewById(R.id.sbRadarDateTime);

        // The map's state lives in its own nested bundle, saved under this key by
        // onSaveInstanceState.
        Bundle mapViewSaveState = savedInstanceState != null ? savedInstanceState.getBundle("mapViewSaveState") : null;

        // MapView must receive onCreate before use; its later lifecycle calls come from this
        // fragment's overrides.
        mMapView.onCreate(mapViewSaveState);
        mMapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        // While a finger drags on the map the outer ScrollView is told not to take
                        // the gesture, so the drag pans the map; lifting or cancelling hands
                        // scrolling back.
                        svScroll.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        svScroll.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return mMapView.onTouchEvent(event);
            }
        });


        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rvList.setLayoutManager(llm);
        // Nested scrolling is off so the list does not run its own nested scroll inside the outer
        // ScrollView.
        rvList.setNestedScrollingEnabled(false);

        btnLocalitySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gpsOptionsIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(gpsOptionsIntent);
            }
        });
        btnWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent wirelessOptionsIntent = new Intent(
                        android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(wirelessOptionsIntent);

            }
        });

    }

    private void setUpMap(GoogleMap map) {
        // Runs from getMapAsync and does nothing until both the map and the current record exist.
        if (map != null && weather != null) {
            // The helper is created once per view and reused on later refreshes, keeping the
            // weather and city it was built with.
            if (mapHelper == null)
                mapHelper = new MapHelper(getContext(), map, tvLicence, btnPrevious,
                        btnAnimate, btnNext, tvRadarDateTime, btnClear,
                        sbRadarDateTime, weather, city);

            // Rainfall is reloaded on every call, even when the helper is reused.
            mapHelper.LoadActualRainfall();

            map.getUiSettings().setZoomControlsEnabled(true);
            map.setMyLocationEnabled(true);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mMapView != null) {
            // The map writes into a separate bundle nested under "mapViewSaveState", which
            // InitLayout passes back to MapView.onCreate.
            Bundle mapViewSaveState = new Bundle(outState);
            mMapView.onSaveInstanceState(mapViewSaveState);
            outState.putBundle("mapViewSaveState", mapViewSaveState);
            super.onSaveInstanceState(outState);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs each lifecycle call forwarded; the null check covers calls before
        // InitLayout has run.
        if (mMapView != null) mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) mMapView.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) mMapView.onLowMemory();
    }

    @Override
    public void onEventSend(String m) {
        // Service callback entry; update true lets an empty message also hide the loading label.
        onEventSend(m, true);
    }

    public void onEventSend(String m, boolean update) {
        // Both error panels are hidden first and at most one is shown again, since error can match
        // only one of the two strings.
        llGPs.setVisibility(View.GONE);
        llInternet.setVisibility(View.GONE);
        if (weatherService.error.equals("nointernet")) {
            tvLoading.setVisibility(View.GONE);
            llInternet.setVisibility(View.VISIBLE);
            swiperefresh.setRefreshing(false);
        }
        if (weatherService.error.equals("nogps")) {
            tvLoading.setVisibility(View.GONE);
            llGPs.setVisibility(View.VISIBLE);
            swiperefresh.setRefreshing(false);
        }
        // The message is handled after the error checks and can undo part of them: with error
        // "nogps" and m "loading", tvLoading is hidden and then made visible again.
        if (m.equals("loading")) {
            tvLoading.setVisibility(View.VISIBLE);
        } else if (m.equals("unloading")) {
            swiperefresh.setRefreshing(false);
            tvLoading.setVisibility(View.GONE);
        } else if (m.equals("")) {
            swiperefresh.setRefreshing(false);
            if (update) tvLoading.setVisibility(View.GONE);
            // This local forecast shadows the weather field, which is why the current record below
            // is written as this.weather.
            OpenWeatherForecast weather = weatherService.GetForecastForCity(city);
            // Without a forecast list nothing is rendered, but the refresh listener below is still
            // installed.
            if (weather != null && weather.list != null) {
                ArrayList<OpenWeatherListItem> list = weather.list;
                Context context = getContext();
                // getContext() is null once the fragment is detached. In that case neither the list
                // nor the current conditions are rebuilt.
                if (context != null) {
                    adapter = new ForecastRAdapter(context, list);
                    adapter.mode = mode;
                    rvList.setAdapter(adapter);
                }
                // The forecast's cityCurrent wins, otherwise the raw city key is shown; the
                // current record may overwrite this label below.
                if (!TextUtils.isEmpty(weather.cityCurrent)) {
                    tvCity.setText(weather.cityCurrent);
                } else {
                    tvCity.setText(city);
                }

                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                // lastUpdate is taken as milliseconds since the epoch.
                tvUpdateForecast.setText(sdf.format(new Date(weather.lastUpdate)));

                this.weather = weatherService.GetActualForCity(city);
                // Current conditions need a main block and a context; the first entry of
                // weather.weather supplies the description and icon.
                if (this.weather != null && this.weather.main != null && context != null) {

                    OpenWeatherWeather w = this.weather.weather.get(0);

                    // The temperature unit is read on every render, unlike windSpeedMS, so it
                    // follows a settings change at once; "0" or unset gives celsius true.
                    boolean celsius = (PreferenceManager.getDefaultSharedPreferences(getContext())
                            .getString(SettingsActivity.TEMP_PREF, "0").equals("0"));

                    if (!TextUtils.isEmpty(this.weather.cityCurrent)) {
                        tvCity.setText(this.weather.cityCurrent);
                    } else {
                        // Fallback keeps the part before the first comma, e.g. "Paris,FR" becomes
                        // "Paris".
                        tvCity.setText(city.split(",")[0]);
                    }
                    tvTemperature.setText(WeatherHelper.FormatTemp(this.weather.main.temp, celsius, true));
                    tvForecast.setText(WeatherHelper.FormatTemp(this.weather.main.temp_max, celsius, false) + " / "
                            + WeatherHelper.FormatTemp(this.weather.main.temp_min, celsius, false));
                    // Rounded to whole units, e.g. 1013.6 shows as "1014 hPa".
                    tvPressure.setText(Integer.toString(Math.round(this.weather.main.pressure)) + " hPa");
                    tvHumidity.setText(Integer.toString(Math.round(this.weather.main.humidity)) + "%");
                    tvWindSpeed.setText(WeatherHelper.FormatWindSpeed(this.weather.wind.speed, windSpeedMS));
                    tvClouds.setText(Integer.toString(Math.round(this.weather.clouds.all)) + "%");

                    // The entry's key is the moon label text and its value picks the drawable.
                    Map.Entry<String, Double> moon = WeatherHelper.GetMoonVisible(Calendar.getInstance());
                    Bitmap moonIcon = BitmapFactory.decodeResource(getContext().getResources(),
                            WeatherHelper.GetMoonDrawable(moon.getValue()));

                    ivMoonPhase.setImageBitmap(moonIcon);
                    tvMoonPhase.setText(moon.getKey());

                    tvWeatherString.setText(w.description);
                    String pattern = ((SimpleDateFormat) DateFormat.getLongDateFormat(getContext())).toPattern();
                    // The locale's long date pattern with the full weekday name (EEEE) put in
                    // front.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE " + pattern);
                    String datetime = dateFormat.format(new Date());
                    tvDate.setText(datetime);
                    // Old icon views are removed first so repeated renders do not stack icons.
                    llIcon.removeAllViews();
                    llIcon.addView(w.GetViewIcon(getContext()));
                    tvUpdateActual.setText(sdf.format(new Date(this.weather.lastUpdate)));

                    // The map arrives asynchronously; setUpMap then uses this.weather as set just
                    // above.
                    mMapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            setUpMap(googleMap);
                        }
                    });
                }
            }
            // The listener is set again on each empty-message event; a pull forces a fresh load
            // through LoadWeather(true).
            swiperefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            LoadWeather(true);
                        }
                    }
            );
        }

    }
}
