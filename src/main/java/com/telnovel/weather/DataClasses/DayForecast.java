/*
 * Plain holder for one day's forecast values; icon and city start as empty strings, while the
 * other references start null.
 */
package com.telnovel.weather.DataClasses;

import java.util.Date;

public class DayForecast {
    public Date date;
    public String icon = "";
    public String degreeSymbol;
    public String city = "";
    public String description;
    public double min;
    public double max;
    public double day;
    public double night;
    public double eve;
    public double morn;

    public double pressure;
    public double humidity;
}
