package com.telnovel.weather;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.telnovel.weather.Helpers.WeatherHelper;

import java.util.ArrayList;

/**
 * Launcher screen: one WeatherFragmentByDay page per saved city, in saved order, and the options
 * menu to the other screens.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_LOCATION = 1;

    ViewPager mPager;
    CityPagerAdapter mAdapter;
    ArrayList<String> cities;
    String units;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        cities = WeatherHelper.GetCities(this);
        units = GetUnits();
        mPager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new CityPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);

        // WeatherForecastService only looks for a location when this permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cities changed in CityActivity, and units changed in SettingsActivity, show when the
        // user comes back.
        ArrayList<String> saved = WeatherHelper.GetCities(this);
        String savedUnits = GetUnits();
        if (!saved.equals(cities) || !savedUnits.equals(units)) {
            cities = saved;
            units = savedUnits;
            mAdapter.notifyDataSetChanged();
        }
    }

    /** The temperature and wind-speed units, which the pages read when they are built. */
    private String GetUnits() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getString(SettingsActivity.TEMP_PREF, "0") + "/" + pref.getString(SettingsActivity.WIND_SPEED_PREF, "0");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rebuilding the pages loads the current-location page again, now with the permission.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cities:
                startActivity(new Intent(this, CityActivity.class));
                return true;
            case R.id.action_moon:
                startActivity(new Intent(this, MoonActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_premium:
                startActivity(new Intent(this, PremiumActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class CityPagerAdapter extends FragmentStatePagerAdapter {

        CityPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The city is set before the fragment's view is created, as onCreateView loads it.
            WeatherFragmentByDay fragment = WeatherFragmentByDay.newInstance(cities.get(position));
            fragment.city = cities.get(position);
            return fragment;
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is built again when the city list changes.
            return POSITION_NONE;
        }
    }
}
