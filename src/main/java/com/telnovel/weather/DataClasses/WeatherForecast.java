package com.telnovel.weather.DataClasses;

/**
 * Common base of OpenWeatherActual and OpenWeatherForecast, so both carry lastUpdate.
 */
public abstract class WeatherForecast {
    public long lastUpdate;
}
