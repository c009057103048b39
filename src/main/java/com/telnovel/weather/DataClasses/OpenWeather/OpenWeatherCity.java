/*
 * City record holding id, name, coordinates, country and population.
 */
package com.telnovel.weather.DataClasses.OpenWeather;

public class OpenWeatherCity {
    public int id;
    public String name;
    public OpenWeatherCoords coord;
    public String Country;
    public int population;
}
