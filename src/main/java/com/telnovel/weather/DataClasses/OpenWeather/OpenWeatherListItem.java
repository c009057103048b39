/*
 * Forecast entry that adapts its private fields to IWeatherForecastListItem. Temperatures come
 * from the nested OpenWeatherTemp, and the description and icon come from the first element of the
 * weather list. The static Icon maps a condition code string to a drawable resource, and the
 * instance Icon applies it to that first element's code.
 */
package com.telnovel.weather.DataClasses.OpenWeather;

import com.telnovel.weather.DataClasses.IWeatherForecastListItem;
import com.telnovel.weather.R;

import java.util.ArrayList;
import java.util.Date;

public class OpenWeatherListItem implements IWeatherForecastListItem {
    private OpenWeatherTemp temp;
    private float pressure;
    /**
     * Seconds since the epoch; Date() converts it to milliseconds.
     */
    private long dt;
    private float humidity;
    private float speed;
    private float deg;
    private float clouds;
    private ArrayList<OpenWeatherWeather> weather;

    @Override
    public String Description() {
        // Only the first weather entry is used; an empty list throws IndexOutOfBoundsException.
        return weather.get(0).description;
    }

    @Override
    public Date Date() {
        // Multiplying by 1000 turns seconds into the milliseconds Date expects, e.g. dt 86400
        // gives 86,400,000 ms, one day after the epoch.
        return new Date(dt * 1000);
    }

    @Override
    public float Temp() {
        // Temp and Day both return the daytime value.
        return temp.day;
    }

    @Override
    public float Min() {
        return temp.min;
    }

    @Override
    public float Max() {
        return temp.max;
    }

    @Override
    public float Day() {
        return temp.day;
    }

    @Override
    public float Night() {
        return temp.night;
    }

    @Override
    public float Eve() {
        return temp.eve;
    }

    @Override
    public float Morn() {
        return temp.morn;
    }

    @Override
    public float Pressure() {
        return pressure;
    }

    @Override
    public float Humidity() {
        return humidity;
    }

    @Override
    public float Speed() {
        return speed;
    }

    @Override
    public float Clouds() {
        return clouds;
    }

    @Override
    public int Icon() {
        return OpenWeatherListItem.Icon(weather.get(0).icon);
    }

    /**
     * Day and night codes map separately, and any string with no case gets the default icon. A
     * null code throws NullPointerException from the string switch.
     */
    public static int Icon(String icon) {
        switch (icon) {
            case "01d": {
                //clear
                return R.drawable.clear;
            }
            case "01n": {
                //clear night
                return R.drawable.clear_n;
            }
            case "02d": {
                //blustery
                return R.drawable.blustery;
            }
            case "02n": {
                //blustery night
                return R.drawable.blustery_n;
            }
            // Empty case blocks fall through, so 03d, 04d and 03n all reach the 04n return and
            // share the cloudy drawable.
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
                return R.drawable.cloudy;
            }
            // 09d falls through to 09n, so both return rain.
            case "09d": {
                //shower rain
            }
            case "09n": {
                //shower rain night
                return R.drawable.rain;
            }
            case "10d": {
                //light rain
                return R.drawable.light_rain;
            }
            case "10n": {
                //light rain night
                return R.drawable.light_rain_n;
            }
            // Both storm codes share one drawable via fall-through, as do 13d and 13n.
            case "11d": {
                //storm
            }
            case "11n": {
                //storm night
                return R.drawable.storm;
            }
            case "13d": {
                //blowing snow
            }
            case "13n": {
                //blowing snow night
                return R.drawable.blowing_snow;
            }
            case "50d": {
                //foggy
                return R.drawable.foggy;
            }
            case "50n": {
                //foggy night
                return R.drawable.foggy_n;
            }
        }
        return R.drawable.default_weather_icon; //default icon
    }
}
