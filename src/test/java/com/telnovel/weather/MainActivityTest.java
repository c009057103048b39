/*
 * End-to-end Robolectric tests of the launcher screen. They cover pages filled from a test server,
 * paging and the menu, the current-location page found by geocoded name or by coordinates, the
 * no-internet and no-location panels, reuse of fresh data, pull-to-refresh, and the stored data
 * with its ongoing notification. Each test first calls TestSupport.setUp with the cities it needs;
 * the FoundGeocoder shadow decides what name a location geocodes to. The helpers start the
 * activity, wait for the first page to show a temperature, fire pull-to-refresh and build a fixed
 * Paris fix.
 */
package com.telnovel.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telnovel.weather.Adapters.ForecastAdapter;

import com.telnovel.weather.Services.WeatherForecastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The class-level Config applies FoundGeocoder in every test, so no test reaches the platform
 * geocoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.FoundGeocoder.class)
public class MainActivityTest {

    /** The place the geocoder finds; null finds nothing. */
    static Address found;

    @Implements(Geocoder.class)
    public static class FoundGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // An empty list rather than null when nothing is set, which fetchCityName treats as no
            // name found.
            List<Address> list = new ArrayList<>();
            if (found != null) list.add(found);
            return list;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static MainActivity loaded(MainActivity a) {
        // The null check covers the time before the pager has built the first page's view; the
        // wait ends once the temperature text is non-empty.
        TestSupport.waitFor(() -> a.findViewById(R.id.tvTemperature) != null && text(a, R.id.tvTemperature).length() > 0);
        return a;
    }

    /** Pull to refresh, as the swipe gesture ends. */
    private static void refresh(MainActivity a) throws Exception {
        // SwipeRefreshLayout has no public way to fire its listener, so the private field is read
        // by reflection and its onRefresh is called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.swiperefresh))).onRefresh();
    }

    /** A network fix in Paris. */
    private static Location paris() {
        // The network provider, because it is the provider these tests enable.
        Location paris = new Location(LocationManager.NETWORK_PROVIDER);
        paris.setLatitude(48.85);
        paris.setLongitude(2.35);
        return paris;
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, so MainActivity.onCreate
        // runs its permission check here as well.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void aCitysPageIsFilledFromTheServer() {
        TestSupport.setUp(app, "London");
        MainActivity a = loaded(start());
        assertEquals("London", text(a, R.id.tvCity));
        assertEquals("13.0 °C", text(a, R.id.tvTemperature));
        assertEquals("15 °C / 11 °C", text(a, R.id.tvForecast));
        assertEquals("1012 hPa", text(a, R.id.tvPressure));
        assertEquals("82%", text(a, R.id.tvHumidity));
        assertEquals("5.1 m/s", text(a, R.id.tvWindSpeed));
        assertEquals("75%", text(a, R.id.tvClouds));
        assertEquals("light rain", text(a, R.id.tvWeatherString));
        assertTrue(text(a, R.id.tvMoonPhase).endsWith("%"));
        assertTrue(text(a, R.id.tvUpdateActual).length() > 0 && text(a, R.id.tvUpdateForecast).length() > 0);
        // Exactly one icon view is added under llIcon, even though the page may be filled more
        // than once.
        assertEquals(1, ((android.widget.FrameLayout) a.findViewById(R.id.llIcon)).getChildCount());
        assertEquals(7, ((RecyclerView) a.findViewById(R.id.rvList)).getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.tvLoading).getVisibility());

        // the ListView adapter, filled by add
        ForecastAdapter rows = new ForecastAdapter(a);
        // The first forecast entry for London, read back through WeatherForecastService.Load after
        // the page stored it, fills one adapter row.
        rows.add(WeatherForecastService.Load(app, null).GetForecastForCity("London").list.get(0));
        // With no view to reuse, getView inflates a new row; a plain FrameLayout is enough as its
        // parent.
        View row = rows.getView(0, null, new FrameLayout(a));
        assertEquals("13 °C", ((TextView) row.findViewById(R.id.tvTemp)).getText().toString());
    }

    @Test
    public void aPagePerCityInSavedOrderAndTheMenuOpensEachScreen() {
        TestSupport.setUp(app, "Paris", "London");
        // The controller is kept so that the same activity can be paused and resumed later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = loaded(c.get());
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The visible page is the first saved city, because the pager builds pages in saved order.
        assertEquals("Paris", text(a, R.id.tvCity));

        int[] items = {R.id.action_cities, R.id.action_moon, R.id.action_settings, R.id.action_premium};
        Class<?>[] screens = {CityActivity.class, MoonActivity.class, SettingsActivity.class, PremiumActivity.class};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem returns what onOptionsItemSelected returns, which is true for each of
            // these ids. getNextStartedActivity removes the intent it returns, so each pass sees
            // only the screen that its own click started.
            assertTrue(shadowOf(a).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }

        // a city added in CityActivity shows when the user comes back
        TestSupport.setUp(app, "Paris", "London", "Tokyo");
        // onResume reads the three saved cities, sees that the list has changed and notifies the
        // adapter; because the adapter answers POSITION_NONE, every page is rebuilt.
        c.pause().resume();
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void currentLocationLoadsByTheGeocodedNameElseByLatLonOnceLocationIsGranted() throws Exception {
        TestSupport.setUp(app);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity a = start();
        Location paris = paris();

        // no name found: the nearest city by lat/lon; the page keeps the entry's own name
        found = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Called by hand with request code 1, the screen's location request code, to stand for the
        // system's answer. A granted result makes MainActivity rebuild its pages, so the
        // current-location page searches again.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The fix is sent again on every poll, so it reaches the page's listener whenever that
        // listener is registered.
        TestSupport.waitFor(() -> { shadowOf(lm).simulateLocation(paris); return text(a, R.id.tvTemperature).length() > 0; });
        assertEquals("16.5 °C", text(a, R.id.tvTemperature));
        assertEquals(CityActivity.CURRENT_LOCATION, text(a, R.id.tvCity));

        // a geocoded name: loaded by that name, shown without its country code
        found = new Address(Locale.US);
        found.setLocality("London");
        found.setCountryCode("GB");
        // The refresh searches again, and this time the geocoder answers "London,GB"; the page
        // shows only the part before the comma.
        refresh(a);
        TestSupport.waitFor(() -> { shadowOf(lm).simulateLocation(paris); return text(a, R.id.tvCity).equals("London"); });
        assertEquals("13.0 °C", text(a, R.id.tvTemperature));
    }

    @Test
    public void errorPanelsOpenTheirSettingsAndAnUnknownCityLeavesThePageEmpty() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // A city the test server does not know: loading ends with the loading text hidden and the
        // temperature left empty.
        TestSupport.setUp(app, "Atlantis");
        MainActivity a = start();
        TestSupport.waitFor(() -> a.findViewById(R.id.tvLoading) != null && a.findViewById(R.id.tvLoading).getVisibility() == View.GONE);
        assertEquals("", text(a, R.id.tvTemperature));

        // The current network is kept so it can be restored later; a null active network makes the
        // device look offline to the page.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        TestSupport.setUp(app, "London");
        MainActivity b = start();
        TestSupport.waitFor(() -> b.findViewById(R.id.llInternet) != null && b.findViewById(R.id.llInternet).getVisibility() == View.VISIBLE);
        b.findViewById(R.id.btnWifi).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(b).getNextStartedActivity().getAction());

        shadowOf(cm).setActiveNetworkInfo(online);
        // With both providers off, the page shows its no-location panel, whose button opens the
        // location source settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TestSupport.setUp(app);
        MainActivity g = start();
        TestSupport.waitFor(() -> g.findViewById(R.id.llGPs) != null && g.findViewById(R.id.llGPs).getVisibility() == View.VISIBLE);
        g.findViewById(R.id.btnLocalitySetting).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(g).getNextStartedActivity().getAction());

        // location on but not permitted: the panel shows when the search's 30-s limit runs out
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // No permission has been granted in this test, so the page's search cannot get a fix.
        MainActivity d = start();
        WeatherFragmentByDay page = TestSupport.firstPage(d);
        // StopLocation is the Runnable the service uses as the search's time limit; running it
        // directly ends the search without waiting 30 seconds.
        Field limit = WeatherForecastService.class.getDeclaredField("StopLocation");
        limit.setAccessible(true);
        ((Runnable) limit.get(page.weatherService)).run();
        assertEquals(View.VISIBLE, d.findViewById(R.id.llGPs).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.tvLoading).getVisibility());
    }

    @Test
    public void aPageClosedBeforeItsLocationArrivesTakesTheLateData() {
        TestSupport.setUp(app);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        found = null;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WeatherFragmentByDay page = TestSupport.firstPage(c.get());
        // The activity is destroyed while its page is still waiting for a location.
        c.pause().stop().destroy();

        Location paris = paris();
        // The page object outlives its activity: the late fix still hides its loading text, and
        // the data is stored under the Current location entry.
        TestSupport.waitFor(() -> { shadowOf(lm).simulateLocation(paris); return page.tvLoading.getVisibility() == View.GONE; });
        assertNotNull(WeatherForecastService.Load(app, null).GetActualForCity(CityActivity.CURRENT_LOCATION));
    }

    @Test
    public void freshDataIsShownWithoutARequestAndPullToRefreshReloads() throws Exception {
        TestSupport.setUp(app, "Paris");
        loaded(start());
        // The count after the first load; a second start while the data is still fresh must not
        // add a request.
        int requests = TestSupport.server().requestCount();

        MainActivity a = loaded(start());
        assertEquals(requests, TestSupport.server().requestCount());

        refresh(a);
        // The wait ends only once a refresh has added exactly two requests to the count.
        TestSupport.waitFor(() -> TestSupport.server().requestCount() == requests + 2);
    }

    @Test
    public void bothPagesStayStoredAndTheNotificationShowsTheFirstCityUntilItsSwitchIsOff() {
        TestSupport.setUp(app, "London", "Paris");
        MainActivity a = start();
        // Waits until no created page shows its loading text; the pager also creates the page next
        // to the visible one, so both cities load.
        TestSupport.waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments())
                if (f.getView().findViewById(R.id.tvLoading).getVisibility() == View.VISIBLE) return false;
            return true;
        });
        WeatherForecastService stored = WeatherForecastService.Load(app, null);
        // Both stored maps are keyed by city name and hold exactly the two saved cities.
        assertEquals(new HashSet<>(Arrays.asList("London", "Paris")), stored.listActual.keySet());
        assertEquals(new HashSet<>(Arrays.asList("London", "Paris")), stored.list.keySet());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification only, for the first saved city, set as ongoing so it stays until the
        // app removes it.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("London", shadowOf(n).getContentTitle().toString());
        assertEquals("13.0 °C", shadowOf(n).getContentText().toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The last saved intent is the one the notification opens, and it targets MainActivity.
        Intent[] opened = shadowOf(n.contentIntent).getSavedIntents();
        assertNotNull(opened);
        assertEquals(MainActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());

        // A click on row position 2 of the settings list turns the notification switch off, and
        // the shown notification is removed.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().getListView()
                .performItemClick(null, 2, 2);                               // notification switch off
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
