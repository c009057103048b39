/*
 * Weather condition entry that turns its icon code into a view. GetIcon maps the code to a layout
 * resource, and the public methods either wrap that layout in RemoteViews or inflate it into a
 * View. Each has an overload that uses the icon field and one that takes an explicit code. The
 * code grouping matches OpenWeatherListItem.Icon, but this mapping returns layouts.
 */
package com.telnovel.weather.DataClasses.OpenWeather;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import com.telnovel.weather.R;

public class OpenWeatherWeather {
    public int id;
    public String main;
    public String description;
    public String icon;

    public RemoteViews GetRemoteViewIcon(Context context) {
        return GetRemoteViewIcon(context, icon);
    }

    public RemoteViews GetRemoteViewIcon(Context context, String icon) {
        // RemoteViews needs the package that owns the layout, so the context's package name is
        // passed with the layout id.
        return new RemoteViews(context.getPackageName(), GetIcon(icon));
    }

    private int GetIcon(String icon) {
        // A null code throws NullPointerException; unmatched codes reach the default layout.
        switch (icon) {
            case "01d": {
                //clear
                return R.layout.icon_clear;
            }
            case "01n": {
                //clear night
                return R.layout.icon_clear_n;
            }
            case "02d": {
                //blustery
                return R.layout.icon_blustery;
            }
            case "02n": {
                //blustery night
                return R.layout.icon_blustery_n;
            }
            // 03d, 04d and 03n fall through empty blocks to the 04n return and share the cloud
            // layout; 09d, 11d and 13d likewise fall through to their night partners.
            case "03d": {
                //cloudy
            }
            case "04d": {
                //broken clouds - or cloudy
            }
            case "03n": {
                //cloudy night
            }
            case "04n": {
                //broken clouds night - or cloudy night
                return R.layout.icon_cloud;
            }
            case "09d": {
                //shower rain
            }
            case "09n": {
                //shower rain night
                return R.layout.icon_rain;
            }
            case "10d": {
                //light rain
                return R.layout.icon_light_rain;
            }
            case "10n": {
                //light rain night
                return R.layout.icon_light_rain_n;
            }
            case "11d": {
                //storm
            }
            case "11n": {
                //storm night
                return R.layout.icon_storm;
            }
            case "13d": {
                //blowing snow
            }
            case "13n": {
                //blowing snow night
                return R.layout.icon_snow;
            }
            case "50d": {
                //foggy
                return R.layout.icon_foggy;
            }
            case "50n": {
                //foggy night
                return R.layout.icon_foggy_n;
            }
        }
        return R.layout.icon_default; //default icon
    }

    public View GetViewIcon(Context context) {
        return GetViewIcon(context, icon);
    }

    public View GetViewIcon(Context context, String icon) {
        LayoutInflater moInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the inflated view has no parent and its root layout_ attributes are
        // not applied, so the caller must attach it.
        return moInflater.inflate(GetIcon(icon), null);
    }
}
