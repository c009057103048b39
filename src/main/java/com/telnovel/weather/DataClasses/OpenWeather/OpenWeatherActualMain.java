/*
 * Temperature, range, pressure and humidity block nested in OpenWeatherActual.
 */
package com.telnovel.weather.DataClasses.OpenWeather;

public class OpenWeatherActualMain {
    public float temp;
    public float pressure;
    public float humidity;
    public float temp_min;
    public float temp_max;
}
