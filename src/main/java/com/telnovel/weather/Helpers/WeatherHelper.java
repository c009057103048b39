/*
 * Static helpers for the app: turning Kelvin temperatures and m/s wind speeds into display
 * strings, checking connectivity, and turning the moon's phase angle into a lit percentage and an
 * icon. They also read and write default SharedPreferences: the ';'-joined city list, per-city map
 * zoom, the city for each widget and the premium flag. Each preference method opens the default
 * preferences itself, and writes use commit, so callers need only a Context or the preferences.
 */
package com.telnovel.weather.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bradsbrain.simpleastronomy.MoonPhaseFinder;
import com.telnovel.weather.CityActivity;
import com.telnovel.weather.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

public class WeatherHelper {

    /**
     * temp is in Kelvin. Example: 293.65 K gives "20.5 °C", or "68.9 °F" when isCelsius is
     * false.
     */
    public static String FormatTemp(float temp, boolean isCelsius, boolean toDecimal) {
        String temperature = "";
        // With toDecimal the value is rounded to one decimal by scaling by 10, so 20.54 gives 205
        // and then 20.5; otherwise it is rounded to a whole number, so 20.54 gives 21.
        if (toDecimal) {
            temperature = Double.toString(Math.round(ConvertTemperatureToCelsius(temp, isCelsius) * 10) / 10.0);
        } else {
            temperature = Integer.toString(Math.round(ConvertTemperatureToCelsius(temp, isCelsius)));
        }

        return temperature + " " + (isCelsius ? "°C" : "°F");
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as offline; a connection still being set up
        // counts as online.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static int GetZoomForCity(Context ctx, String city) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // One key per city name; a city that was never saved reads as zoom 6.
        return sharedPref.getInt("cityzoom_" + city, 6);
    }

    public static void SetZoomForCity(Context ctx, String city, int zoom) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("cityzoom_" + city, zoom);
        // commit writes synchronously, so the value is stored when this returns.
        editor.commit();
    }

    public static ArrayList<String> GetCities(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return GetCities(sharedPref);
    }

    public static ArrayList<String> GetCities(SharedPreferences sharedPref) {
        //Get Cities List
        String citiesData = sharedPref.getString(CityActivity.PREF_CITIES, "");
        ArrayList<String> cities = new ArrayList<>();
        if (citiesData.length() > 0) {
            cities = new ArrayList<>(Arrays.asList(citiesData.split(";")));
        }
        //Add CURRENT_LOCATION if empty
        if (cities.size() == 0) {
            cities.add(CityActivity.CURRENT_LOCATION);
        }
        return cities;
    }

    public static void SaveCities(ArrayList<String> cities, Context ctx) {
        String citiesData = TextUtils.join(";", cities);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(CityActivity.PREF_CITIES, citiesData);
        editor.commit();
    }

    public static boolean IsPremium(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Premium only when the stored "ads" value is exactly "1"; a missing value counts as not
        // premium.
        return sharedPref.getString("ads", "").equals("1");
    }

    public static String FormatWindSpeed(float windSpeed, boolean metric) {
        if (metric) {
            return Float.toString(windSpeed) + " m/s";
        } else {
            // 2.2369 mph per m/s, rounded to two decimals: 5 m/s gives 1118.47, rounded to 1118,
            // then 11.18 mph. The metric value is shown unrounded.
            double mph = Math.round(windSpeed * 223.69362920544) / 100d;
            return Double.toString(mph) + " mph";
        }
    }

    /**
     * The entry key is the lit percentage text, and the value is the raw phase angle in degrees,
     * the form GetMoonDrawable bands.
     */
    public static Map.Entry<String, Double> GetMoonVisible(Calendar cal) {
        double moonPhase = MoonPhaseFinder.getMoonAngle(cal);

        int moonPercentage = 0;
        // Light rises up to 180 degrees and falls after it, at 1.8 degrees per percent, so 90 and
        // 270 both give about 50%.
        if (moonPhase > 180) {
            moonPercentage = (int) ((360 - moonPhase) / 1.8);
        } else {
            moonPercentage = (int) ((moonPhase) / 1.8);
        }
        return new AbstractMap.SimpleEntry<>(moonPercentage + "%", moonPhase);
    }

    /**
     * The bands run up to 353, matching the 0 to 360 phase angle that GetMoonVisible returns as
     * its value; 90 falls in the 85 to 100 band and picks moons_090, and 353 or more wraps to
     * moons_000.
     */
    public static int GetMoonDrawable(double visible) {
        if (visible < 5) return R.drawable.moons_000;
        else if (visible < 15) return R.drawable.moons_010;
        else if (visible < 35) return R.drawable.moons_020;
        else if (visible < 50) return R.drawable.moons_045;
        else if (visible < 85) return R.drawable.moons_070;
        else if (visible < 100) return R.drawable.moons_090;
        else if (visible < 120) return R.drawable.moons_110;
        else if (visible < 145) return R.drawable.moons_135;
        else if (visible < 160) return R.drawable.moons_155;
        else if (visible < 170) return R.drawable.moons_165;
        else if (visible < 190) return R.drawable.moons_180;
        else if (visible < 205) return R.drawable.moons_195;
        else if (visible < 218) return R.drawable.moons_210;
        else if (visible < 230) return R.drawable.moons_225;
        else if (visible < 255) return R.drawable.moons_240;
        else if (visible < 280) return R.drawable.moons_270;
        else if (visible < 290) return R.drawable.moons_285;
        else if (visible < 308) return R.drawable.moons_300;
        else if (visible < 322) return R.drawable.moons_315;
        else if (visible < 338) return R.drawable.moons_330;
        else if (visible < 353) return R.drawable.moons_345;
        else return R.drawable.moons_000;
    }

    public static String GetCityForAppWidget(int id, SharedPreferences sharedPref) {
        // Each widget stores a city index under its id; an index past the end falls back to the
        // first city, so index 3 with two cities gives index 0.
        int index = sharedPref.getInt("WidgetCity" + id, 0);
        ArrayList<String> arrCities = GetCities(sharedPref);
        return arrCities.get(arrCities.size() <= index ? 0 : index);
    }

    /**
     * Example: 300 K gives 26.85 °C, or 80.33 °F when isCelsius is false.
     */
    public static float ConvertTemperatureToCelsius(float temp, boolean isCelsius) {
        //K->C
        temp = (float) (temp - 273.15);
        // When isCelsius is false the Celsius value is converted on to Fahrenheit, so callers get
        // the unit they asked for.
        if (!isCelsius) {
            //°C->°F
            temp = (float) (temp * 1.8) + 32;
        }
        return temp;
    }
}
