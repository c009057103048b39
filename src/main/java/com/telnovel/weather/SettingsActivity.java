/*
 * Settings screen that shows the app's preferences from R.xml.pref_general on one pane and keeps
 * the summaries of the bound preferences in step with their stored values. onPostCreate calls
 * setupSimplePreferencesScreen, which loads the XML, binds a shared summary listener to the
 * temperature, wind-speed and daydream preferences, and attaches a click handler to the daydream
 * button and a change handler to the notification preference. A single static summary listener
 * serves every bound preference. The key constants are also read elsewhere, for example by
 * WeatherFragmentByDay.
 */
package com.telnovel.weather;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.telnovel.weather.Helpers.WeatherHelper;
import com.telnovel.weather.Services.WeatherForecastService;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Keys in the default SharedPreferences; WeatherFragmentByDay reads TEMP_PREF and
     * WIND_SPEED_PREF as strings with a default of "0".
     */
    public static final String TEMP_PREF = "pref_temperature";
    public static final String WIND_SPEED_PREF = "pref_wind_speed";
    public static final String NOTIFICATION_SHOW_PREF = "pref_show_notification";
    public static final String DAYDREAM_PREF = "pref_daydream";

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        setupSimplePreferencesScreen();
    }


    private void setupSimplePreferencesScreen() {
        // ALWAYS_SIMPLE_PREFS is true, so isSimplePreferences returns true and this early return
        // is not taken.
        if (!isSimplePreferences(this)) {
            return;
        }

        addPreferencesFromResource(R.xml.pref_general);

        // Each call replaces any change listener on that preference with the shared summary
        // listener and fills the summary from the value already stored.
        bindPreferenceSummaryToValue(findPreference(TEMP_PREF), false);
        bindPreferenceSummaryToValue(findPreference(WIND_SPEED_PREF), false);
        bindPreferenceSummaryToValue(findPreference(DAYDREAM_PREF), false);

        Preference btnDaydream = findPreference("pref_daydreamapp");
        btnDaydream.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent;
                // From API 18 (Jelly Bean MR2) the daydream settings screen opens; older versions
                // get the display settings instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
                } else {
                    intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                }
                startActivity(intent);
                return true;
            }
        });

        Preference notifPref = findPreference(NOTIFICATION_SHOW_PREF);

        // This preference does not get the summary listener; its handler passes the first saved
        // city, the application context and the new value to
        // WeatherForecastService.UpdateNotifiction, and returning true lets the new value be
        // stored.
        notifPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                List<String> list = WeatherHelper.GetCities(getApplicationContext());
                WeatherForecastService.UpdateNotifiction(list.get(0),
                        getApplicationContext(), newValue);
                return true;
            }
        });
    }

    @Override
    public boolean onIsMultiPane() {
        // Because isSimplePreferences returns true, this is false and the activity shows a single
        // pane.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    private static boolean isXLargeTablet(Context context) {
        // Keeps only the screen-size bits of screenLayout; a large screen (size value 3) is below
        // xlarge (4) and gives false.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * One instance is shared by every bound preference, so it holds no state and works only from
     * the preference and value passed in.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener () {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // Maps the stored value to its position among the entry values; with entry values
                // "0","1" and stored "1", index 1 shows the second visible entry, while an unknown
                // value gives -1 and clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
            }else {
                // Non-list preferences show the raw value as text, e.g. Boolean.TRUE becomes
                // "true".
                preference.setSummary(stringValue);
            }
            return true;
        };
    };


	/**
	 * Installs the summary listener, then calls it once with the stored value so the summary is
	 * right before any change; isBoolean chooses getBoolean with default false or getString with
	 * an empty default.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference, boolean isBoolean) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        if (isBoolean){
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager
                    .getDefaultSharedPreferences(preference.getContext())
                    .getBoolean(preference.getKey(), false));
        }else{
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager
                    .getDefaultSharedPreferences(preference.getContext())
                    .getString(preference.getKey(), ""));
        }
    }

    private static boolean isSimplePreferences(Context context) {
        // ALWAYS_SIMPLE_PREFS short-circuits the check, so the API-level and tablet tests are not
        // reached.
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }

    /**
     * Fragment form of the general settings for multi-pane layouts; it binds the temperature and
     * wind-speed summaries with isBoolean true.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            bindPreferenceSummaryToValue(findPreference(TEMP_PREF), true);
            bindPreferenceSummaryToValue(findPreference(WIND_SPEED_PREF), true);
        }
    }

    /**
     * Read by isSimplePreferences; as true it forces the single-pane screen on every device.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = true;
}
