/*
 * Weather record built from nested coordinate, condition, wind, cloud, rain and sys parts. It
 * inherits lastUpdate from WeatherForecast but does not implement IWeatherForecast.
 */
package com.telnovel.weather.DataClasses.OpenWeather;

import com.telnovel.weather.DataClasses.WeatherForecast;

import java.util.ArrayList;

public class OpenWeatherActual extends WeatherForecast {
    public OpenWeatherCoords coord;
    public ArrayList<OpenWeatherWeather> weather;
    public String base;
    public OpenWeatherActualMain main;
    public OpenWeatherWind wind;
    public OpenWeatherClouds clouds;
    public OpenWeatherRain rain;
    public long dt;
    public OpenWeatherSys sys;
    public int id;
    public String name;
    public String cod;

    public String cityCurrent;
}
