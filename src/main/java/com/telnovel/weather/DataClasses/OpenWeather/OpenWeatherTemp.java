package com.telnovel.weather.DataClasses.OpenWeather;

/**
 * Daily temperature parts. OpenWeatherListItem returns day for both Temp() and Day().
 */
public class OpenWeatherTemp {
    public float day;
    public float min;
    public float max;
    public float night;
    public float eve;
    public float morn;
}
