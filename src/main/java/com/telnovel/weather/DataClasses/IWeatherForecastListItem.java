/*
 * Contract for one forecast entry: its date, temperatures for the whole day and its parts, a
 * description and an icon id, plus pressure, humidity, wind speed and clouds.
 */
package com.telnovel.weather.DataClasses;

import java.util.Date;

public interface IWeatherForecastListItem {
    public abstract Date Date();
    public abstract float Temp();

    public abstract String Description();
    public abstract int Icon();

    public abstract float Min();
    public abstract float Max();

    public abstract float Day();
    public abstract float Night();
    public abstract float Eve();
    public abstract float Morn();

    public abstract float Pressure();
    public abstract float Humidity();
    public abstract float Speed();
    public abstract float Clouds();
}
