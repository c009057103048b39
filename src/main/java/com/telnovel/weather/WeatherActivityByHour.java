/*
 * Activity that shows the activity_weather_by_hour layout in onCreate and does nothing else.
 */
package com.telnovel.weather;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class WeatherActivityByHour extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_by_hour);
    }
}
