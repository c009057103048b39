package com.telnovel.weather.DataClasses.OpenWeather;

/**
 * Used by OpenWeatherActual. List items keep speed and deg as flat fields instead.
 */
public class OpenWeatherWind {
    public float speed;
    public float deg;
}
