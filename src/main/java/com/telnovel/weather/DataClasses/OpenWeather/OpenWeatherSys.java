package com.telnovel.weather.DataClasses.OpenWeather;

/**
 * sunrise and sunset are kept as raw longs, with no conversion.
 */
public class OpenWeatherSys {
    public int type;
    public int id;
    public float message;
    public String country;
    public long sunrise;
    public long sunset;
}
