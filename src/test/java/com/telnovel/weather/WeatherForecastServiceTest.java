/*
 * Checks WeatherForecastService's refresh rule against the loopback server's request count, and
 * WeatherHelper's unit formatting and city list. Data of a chosen age is made by editing
 * lastUpdate on a loaded copy, saving it back as JSON under WEATHERSTRING and loading again, so
 * each case starts from stored data.
 */
package com.telnovel.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.telnovel.weather.Helpers.WeatherHelper;
import com.telnovel.weather.Services.WeatherForecastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WeatherForecastServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Stored data for London, its current weather minutesOld old and its forecast hoursOld. */
    private WeatherForecastService storedAged(int minutesOld, int hoursOld) {
        // Needs London already stored; the first test call to UpdateCity supplies it.
        WeatherForecastService s = WeatherForecastService.Load(app, null);
        s.listActual.get("London").lastUpdate = System.currentTimeMillis() - minutesOld * 60000L;
        s.list.get("London").lastUpdate = System.currentTimeMillis() - hoursOld * 3600000L;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("WEATHERSTRING", new Gson().toJson(s)).commit();
        return WeatherForecastService.Load(app, null);
    }

    @Test
    public void updateCityKeepsFreshDataAndReloadsAfter120MinutesOr30ForPremium() throws Exception {
        TestSupport.setUp(app, "London");
        assertTrue(new WeatherForecastService(app).UpdateCity("London", true, true, true, false));
        // the Save/Load round trip keeps what was loaded
        WeatherForecastService loaded = WeatherForecastService.Load(app, null);
        assertEquals(286.15f, loaded.GetActualForCity("London").main.temp, 0.001f);
        assertEquals(7, loaded.GetForecastForCity("London").list.size());

        int requests = TestSupport.server().requestCount();
        // 45-minute-old current weather with a fresh forecast is kept, and the unchanged request
        // count shows no call reached the server.
        assertFalse(storedAged(45, 0).UpdateCity("London", true, true, false, false));
        assertEquals(requests, TestSupport.server().requestCount());
        assertTrue(storedAged(121, 0).UpdateCity("London", true, true, false, false));
        assertTrue(storedAged(0, 13).UpdateCity("London", true, true, false, false));
        // The reload for 121-minute-old current weather and the one for a 13-hour-old forecast
        // make four requests between them.
        assertEquals(requests + 4, TestSupport.server().requestCount());

        // With the ads value set to "1" the limit drops: 25 minutes old is kept and 45 reloads.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ads", "1").commit();
        assertFalse(storedAged(25, 0).UpdateCity("London", true, true, false, false));
        assertTrue(storedAged(45, 0).UpdateCity("London", true, true, false, false));
    }

    @Test
    public void temperatureAndWindFollowTheirUnits() {
        // 293.65 K is 20.5 °C, and 20.5 × 1.8 + 32 = 68.9 °F; with the last flag false the value
        // is whole, as 294.4 K shows 21 °C.
        assertEquals("20.5 °C", WeatherHelper.FormatTemp(293.65f, true, true));
        assertEquals("68.9 °F", WeatherHelper.FormatTemp(293.65f, false, true));
        assertEquals("21 °C", WeatherHelper.FormatTemp(294.4f, true, false));
        assertEquals("-18 °C", WeatherHelper.FormatTemp(255f, true, false));
        assertEquals("5.1 m/s", WeatherHelper.FormatWindSpeed(5.1f, true));
        // Wind in m/s is shown as given, while 10 m/s shows as 22.37 mph.
        assertEquals("22.37 mph", WeatherHelper.FormatWindSpeed(10f, false));
    }

    @Test
    public void theCityListIsNeverEmptyAndKeepsItsOrder() {
        // With nothing saved, or after saving an empty list, the list holds just CURRENT_LOCATION.
        assertEquals(Arrays.asList(CityActivity.CURRENT_LOCATION), WeatherHelper.GetCities(app));
        WeatherHelper.SaveCities(new ArrayList<>(Arrays.asList("Paris", "London,GB")), app);
        assertEquals(Arrays.asList("Paris", "London,GB"), WeatherHelper.GetCities(app));
        WeatherHelper.SaveCities(new ArrayList<String>(), app);
        assertEquals(Arrays.asList(CityActivity.CURRENT_LOCATION), WeatherHelper.GetCities(app));
    }
}
