/*
 * Contract for a forecast that exposes its item list and city name.
 */
package com.telnovel.weather.DataClasses;

import java.util.ArrayList;

public interface IWeatherForecast {
    public abstract ArrayList<? extends IWeatherForecastListItem> GetList();
    public abstract String City();
}
