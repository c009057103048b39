/*
 * Forecast record that meets the IWeatherForecast contract: GetList hands back the list field
 * itself, and City reads the nested city's name. City throws NullPointerException when city is
 * null, and GetList returns null when list was never set.
 */
package com.telnovel.weather.DataClasses.OpenWeather;

import com.telnovel.weather.DataClasses.IWeatherForecast;
import com.telnovel.weather.DataClasses.IWeatherForecastListItem;
import com.telnovel.weather.DataClasses.WeatherForecast;

import java.util.ArrayList;

public class OpenWeatherForecast extends WeatherForecast implements IWeatherForecast {
    public String cod;
    public String message;
    public int cnt;
    public ArrayList<OpenWeatherListItem> list;
    public OpenWeatherCity city;
    public String cityCurrent;

    @Override
    public ArrayList<? extends IWeatherForecastListItem> GetList() {
        return list;
    }

    @Override
    public String City() {
        return city.name;
    }
}
