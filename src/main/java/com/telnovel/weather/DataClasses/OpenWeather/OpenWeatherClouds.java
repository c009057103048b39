/*
 * Single cloud value, nested in OpenWeatherActual as clouds.
 */
package com.telnovel.weather.DataClasses.OpenWeather;

public class OpenWeatherClouds {
    public float all;
}
