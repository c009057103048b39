package com.telnovel.weather.DataClasses.OpenWeather;

import com.google.gson.annotations.SerializedName;

public class OpenWeatherRain {
    /**
     * "3h" is not a valid Java identifier, so the key is mapped by annotation.
     */
    @SerializedName("3h")
    public float ThreeHour;
}
