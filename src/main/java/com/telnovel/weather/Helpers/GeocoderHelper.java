/*
 * Turns a location into a city name: the platform Geocoder is asked for one address, and its
 * locality is returned with ",country code" appended when a code is known. A missing address, a
 * missing locality or any exception all become "", so callers need to check only for the empty
 * string.
 */
package com.telnovel.weather.Helpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class GeocoderHelper {

    /**
     * The locality at the location, with ",country code" when known, e.g. "Paris,FR";
     * WeatherForecastService splits the name at the comma. "" when nothing is found.
     */
    public String fetchCityName(Context ctx, Location location) {
        try {
            Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
            // getFromLocation throws IOException when no geocoding service answers; the catch
            // below turns that into "" as well.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty() || TextUtils.isEmpty(addresses.get(0).getLocality())) {
                return "";
            }
            Address address = addresses.get(0);
            String city = address.getLocality();
            if (!TextUtils.isEmpty(address.getCountryCode())) {
                city += "," + address.getCountryCode();
            }
            return city;
        } catch (Exception e) {
            Log.e("E", "" + e.getMessage());
            return "";
        }
    }
}
