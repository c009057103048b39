package com.telnovel.weather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telnovel.weather.Helpers.WeatherHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import weatherapi.WeatherApiServer;

/** Shared by the tests: the loopback weather server, the settings that point at it, waiting. */
final class TestSupport {
    private static WeatherApiServer server;

    static synchronized WeatherApiServer server() {
        if (server == null) server = WeatherApiServer.start(0);
        return server;
    }

    /** Points both outside hosts at the loopback server and saves the given cities. */
    static void setUp(Context ctx, String... cities) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("pref_api_url", server().getApiUrl())
                .putString("pref_radar_url", "http://127.0.0.1:" + server().getPort() + "/radar/")
                .commit();
        WeatherHelper.SaveCities(new ArrayList<>(Arrays.asList(cities)), ctx);
    }

    /** The main screen's first page, once the pager has made it. */
    static WeatherFragmentByDay firstPage(MainActivity a) {
        waitFor(() -> !a.getSupportFragmentManager().getFragments().isEmpty());
        return (WeatherFragmentByDay) a.getSupportFragmentManager().getFragments().get(0);
    }

    /** Runs the main looper until the condition holds, while other threads finish their work. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
