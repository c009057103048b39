/*
 * Longitude and latitude pair shared by OpenWeatherActual and OpenWeatherCity.
 */
package com.telnovel.weather.DataClasses.OpenWeather;

public class OpenWeatherCoords {
    public float lon;
    public float lat;
}
