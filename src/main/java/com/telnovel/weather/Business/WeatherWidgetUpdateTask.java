/*
 * Refreshes one home-screen weather widget. The constructor reads the widget's city and wind unit,
 * registers with the weather service and asks for an update. The service then calls onEventSend
 * with status strings such as 'loading' or 'unloading', or with an empty string when the data is
 * ready. Each call builds a new RemoteViews, wires its click actions, applies the background color
 * and error text, fills in the weather for an empty result, and pushes the views to the widget
 * manager.
 */
package com.telnovel.weather.Business;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.telnovel.weather.DataClasses.OpenWeather.OpenWeatherActual;
import com.telnovel.weather.DataClasses.OpenWeather.OpenWeatherWeather;
import com.telnovel.weather.Helpers.WeatherHelper;
import com.telnovel.weather.MainActivity;
import com.telnovel.weather.R;
import com.telnovel.weather.Services.WeatherForecastService;
import com.telnovel.weather.WidgetConfigurationActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

public class WeatherWidgetUpdateTask implements OnEventListener {

    private AppWidgetManager widgetManager;
    private RemoteViews views;
    private Context ctx;

    private String city = "";
    private boolean isCelsius = true;
    private boolean windSpeedMS = true;
    private int widgetID;
    /**
     * Stays null when no city is configured; then no update is requested and this task is never
     * registered for events.
     */
    WeatherForecastService wlist;

    private int layout;
    private String packageName = "";

    private Class configurationClass;
    private Class widgetClass;

    public WeatherWidgetUpdateTask(String packageName, int layout, Class configurationClass, Class widgetClass, int widgetID, AppWidgetManager widgetManager, boolean refreshwidgets, Context context) {
        this.widgetID = widgetID;
        this.widgetManager = widgetManager;
        this.ctx = context;

        this.packageName = packageName;
        this.layout = layout;
        this.configurationClass = configurationClass;
        this.widgetClass = widgetClass;

        InitCity(refreshwidgets);
    }

    /**
     * windSpeedMS is true when the wind-speed preference is '0'. refreshWidgets is passed through
     * as the fourth UpdateCity argument.
     */
    private void InitCity(boolean refreshWidgets) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        city = WeatherHelper.GetCityForAppWidget(widgetID, prefs);
        windSpeedMS = prefs.getString("pref_wind_speed", "0").equals("0");

        if(!city.equals("")) {
            wlist = WeatherForecastService.Load(ctx, null);
            wlist.eventsender = this;
            try{
                wlist.UpdateCity(city, true, false, refreshWidgets, true);
            }catch (IOException e) {
                Log.e("E", "E", e);
            }
        }
    }

    /**
     * Builds a broadcast to the widget provider class that carries the widget ID. Using the ID as
     * the request code keeps one separate PendingIntent per widget, and FLAG_UPDATE_CURRENT
     * refreshes its extras.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action, int buttonId) {
        Intent intent = new Intent(context, widgetClass);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, buttonId);
        return PendingIntent.getBroadcast(context, buttonId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private String[] icons = { "01d","01n","02d","02n","03d","09d","10d","10n","11d","13d","50d","50n" };

    @Override
    public void onEventSend(String result) {

        // A new RemoteViews is built on every event, so each pushed update must set all click
        // handlers and states again.
        views = new RemoteViews(packageName, layout);
        views.setOnClickPendingIntent(R.id.update_button, getPendingSelfIntent(ctx, "automaticWidgetSyncButtonClick", widgetID));

        Intent intent = new Intent(ctx, MainActivity.class);
        PendingIntent clickPendingIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.rlMainView, clickPendingIntent);

        Intent intState = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        PendingIntent pendingState = PendingIntent.getActivity(ctx, 0, intState, 0);
        views.setOnClickPendingIntent(R.id.btnLocalitySetting, pendingState);

        // Request code widgetID keeps each widget's settings intent separate, so each widget opens
        // its own configuration.
        Intent intent2 = new Intent(ctx, configurationClass);
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, widgetID, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ivSetting, pendingIntent);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The color is stored per widget; its alpha channel becomes the image alpha, and the color
        // itself is applied as the image's color filter.
        int bgColor = prefs.getInt("WidgetCityBgColor" + widgetID, WidgetConfigurationActivity.DEFAULT_COLOR);
        views.setInt(R.id.bck_image, "setColorFilter", bgColor);
        views.setInt(R.id.bck_image, "setImageAlpha", Color.alpha(bgColor));

        // Error text is set first so the status branches below can override it or keep it.
        if(wlist.error.equals("nointernet")){
            views.setViewVisibility(R.id.tvLoading ,View.VISIBLE);
            views.setTextViewText(R.id.tvLoading, "No internet");
        } else if(wlist.error.equals("nogps")){
            views.setViewVisibility(R.id.tvLoading ,View.VISIBLE);
            views.setTextViewText(R.id.tvLoading, "No GPS");
        } else if(!TextUtils.isEmpty(wlist.error)){
            views.setViewVisibility(R.id.tvLoading ,View.VISIBLE);
            views.setTextViewText(R.id.tvLoading, "Error");
        }

        // 'loading' shows the progress flipper and hides the update button; the views are pushed
        // here and again at the end.
        if (result.equals("loading")) {
            views.setViewVisibility(R.id.update_button, View.INVISIBLE);
            views.setViewVisibility(R.id.view_flipper, View.VISIBLE);
            views.setViewVisibility(R.id.tvLoading ,View.VISIBLE);
            views.setTextViewText(R.id.tvLoading, ctx.getText(R.string.loading));
            widgetManager.updateAppWidget(widgetID, views);
        } else if (result.equals("unloading")){
            views.setViewVisibility(R.id.tvLoading ,View.GONE);
        } else if (result.equals("")) {
            views.setViewVisibility(R.id.update_button, View.VISIBLE);
            views.setViewVisibility(R.id.view_flipper, View.GONE);
            // The status text stays visible when the service reported an error, so the message
            // shows next to the data.
            if(TextUtils.isEmpty(wlist.error)){
                views.setViewVisibility(R.id.tvLoading, View.GONE);
            }

            OpenWeatherActual weather = wlist.GetActualForCity(city);
            // Without cached data, only the click wiring and status are pushed.
            if(weather == null || weather.main == null) {
                widgetManager.updateAppWidget(widgetID, views);
                return;
            }

            // Only the first weather condition is used for the description and the icon.
            OpenWeatherWeather weather2 = weather.weather.get(0);

            isCelsius = prefs.getString("pref_temperature", "0").equals("0");

            if (!TextUtils.isEmpty(weather.cityCurrent)) {
                views.setTextViewText(R.id.tvCity, weather.cityCurrent);
            } else {
                // Without a reported name, the part of the stored city before the first comma is
                // shown; for example, 'Prague,CZ' shows 'Prague'.
                views.setTextViewText(R.id.tvCity, city.split(",")[0]);
            }

            views.setTextViewText(R.id.tvTemperature, WeatherHelper.FormatTemp(weather.main.temp, isCelsius, true));
            views.setTextViewText(R.id.tvForecast, WeatherHelper.FormatTemp(weather.main.temp_max, isCelsius, false) + " / " + WeatherHelper.FormatTemp(weather.main.temp_min, isCelsius, false));
            // Pressure, humidity and cloud cover are rounded to whole numbers.
            views.setTextViewText(R.id.tvPressure, Integer.toString(Math.round(weather.main.pressure)) + " hPa");
            views.setTextViewText(R.id.tvHumidity, Integer.toString(Math.round(weather.main.humidity)) + "%");
            views.setTextViewText(R.id.tvWindSpeed, WeatherHelper.FormatWindSpeed(weather.wind.speed, windSpeedMS));
            views.setTextViewText(R.id.tvClouds, Integer.toString(Math.round(weather.clouds.all)) + "%");

            // The moon icon is chosen by the helper from the phase value for the current date.
            Map.Entry<String, Double> phase = WeatherHelper.GetMoonVisible(Calendar.getInstance());
            Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), WeatherHelper.GetMoonDrawable(phase.getValue()));
            views.setImageViewBitmap(R.id.ivMoonPhase, icon);

            views.setTextViewText(R.id.tvWeatherString, weather2.description);

            views.setViewVisibility(R.id.llForecast, View.VISIBLE);
            views.setViewVisibility(R.id.llNoConnection, View.GONE);

            // Clearing first keeps repeated updates from stacking icons in the container.
            views.removeAllViews(R.id.llIcon);
            views.addView(R.id.llIcon, weather2.GetRemoteViewIcon(ctx));
        }
        // Any other result string still pushes the click wiring, background and error text.
        widgetManager.updateAppWidget(widgetID, views);
    }
}
