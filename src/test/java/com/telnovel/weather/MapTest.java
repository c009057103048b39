/*
 * Robolectric tests of the radar map on the main page and of MapTileProvider. The screen tests
 * open MainActivity with London saved and location permitted, wait for the page's GoogleMap to
 * hold its radar overlays, and then check which single overlay is visible and the time label that
 * goes with it, along with the buttons, seek bar, camera, refresh and cache clearing. The provider
 * tests build MapTileProvider directly to check URL templates, the zoom limit, use from many
 * threads, and tiles fetched from a local HttpServer.
 */
package com.telnovel.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;
import com.telnovel.weather.DataClasses.MapTileProvider;
import com.telnovel.weather.Helpers.WeatherHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WeatherFragmentByDay fragment;
    /**
     * Set again by every awaitRadar call, so after the page is recreated it refers to the new map.
     */
    private GoogleMap map;

    @Test
    public void mainScreenShowsOneOfThirteenRadarFramesAndStepsBetweenThem() {
        startMainScreen();
        assertEquals(13, map.getTileOverlays().size());
        // Frame times are in seconds since the epoch, hence the multiplication by 1000 below.
        long newest = provider(0).Time;
        Calendar mark = Calendar.getInstance();
        mark.setTimeInMillis(newest * 1000);
        // Both terms are non-negative, so the sum is zero only when the newest frame falls exactly
        // on a ten-minute mark, for example 12:40:00.
        assertEquals(0, mark.get(Calendar.MINUTE) % 10 + mark.get(Calendar.SECOND));
        // 660 seconds is one ten-minute step plus one minute of slack, so the newest frame is the
        // latest mark before now.
        assertTrue(System.currentTimeMillis() / 1000 - newest < 660);
        // Frames are 600 seconds apart, so overlay 12 is 7200 seconds, two hours, older than
        // overlay 0.
        for (int i = 0; i < 13; i++) assertEquals(newest - i * 600, provider(i).Time);
        // The URL is the radar base, then the frame time, then x-y-zoom; the test server's port is
        // in the base.
        assertTrue(provider(0).getTileUrl(1, 2, 3).startsWith("http://127.0.0.1:" + TestSupport.server().getPort()
                + "/radar/" + newest + "/1-2-3-"));
        assertTrue(provider(0).getTileUrl(1, 2, 3).endsWith("?color=1&apikey=YOUR_API_KEY"));
        assertShown(0);

        // Previous moves to the next older frame, index 1, and Next moves back to the newer one.
        click(R.id.btnPrevious);
        assertShown(1);
        click(R.id.btnNext);
        assertShown(0);
    }

    @Test
    public void nextAndPreviousWrapTheSeekBarPicksARefreshGoesBackToTheNewestAndClearEmptiesCaches() throws Exception {
        startMainScreen();
        // Next from the newest frame wraps to the oldest, 12, and Previous from 12 wraps back to
        // 0.
        click(R.id.btnNext);
        assertShown(12);
        click(R.id.btnPrevious);
        assertShown(0);
        SeekBar seekBar = activity.findViewById(R.id.sbRadarDateTime);
        // The seek bar runs the other way round from the overlays: overlay index = 12 - progress,
        // so progress 7 shows overlay 5, and progress 12 goes with overlay 0.
        seekBar.setProgress(7);
        assertShown(5);

        // A forced reload rebuilds the radar, which then shows the newest frame again with the
        // seek bar at its end.
        fragment.LoadWeather(true);
        TestSupport.waitFor(() -> shown() == 0);
        assertShown(0);
        assertEquals(12, seekBar.getProgress());

        ImageLoader loader = ImageLoader.getInstance();
        Bitmap image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // One bitmap is put in both the image loader's memory cache and its disk cache, so the
        // clear button has something to remove.
        loader.getMemoryCache().put("tile", image);
        assertTrue(loader.getDiskCache().save("tile", image));
        click(R.id.btnClear);
        assertTrue(loader.getMemoryCache().keys().isEmpty());
        assertFalse(loader.getDiskCache().get("tile").exists());
        // The clear button also clears the map overlays' tile caches; these are the expected clear
        // counts at this point.
        assertEquals(2, map.getTileOverlays().get(0).getClearTileCacheCount());
        assertEquals(1, map.getTileOverlays().get(1).getClearTileCacheCount());
    }

    @Test
    public void radarControlsWaitForTheOverlaysAndARecreatedPageDrawsOnItsNewMap() throws Exception {
        // The socket accepts connections into its backlog but never answers them, so radar
        // requests hang; the controls are used before the radar is ready.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // pref_radar_url sets where the page loads the radar from.
            open("http://127.0.0.1:" + silent.getLocalPort() + "/radar/");   // the radar never answers
            // mapHelper exists before any overlay does, so the clicks below reach the controls
            // while the radar is still missing.
            TestSupport.waitFor(() -> fragment.mapHelper != null);
            ((SeekBar) activity.findViewById(R.id.sbRadarDateTime)).setProgress(7);
            click(R.id.btnNext);
            click(R.id.btnClear);
        }
        // Once the socket is closed the radar ends up loaded showing the newest frame; the early
        // seek bar, Next and Clear actions left no trace.
        awaitRadar();
        assertShown(0);

        GoogleMap first = map;
        FragmentManager fm = activity.getSupportFragmentManager();
        // Detaching and attaching again destroys the fragment's view and builds a new one, with a
        // new MapView and map.
        fm.beginTransaction().detach(fragment).commitNow();
        fm.beginTransaction().attach(fragment).commitNow();
        awaitRadar();
        assertNotSame(first, map);
        assertShown(0);
    }

    @Test
    public void cameraGoesToTheCityAtItsSavedZoomAndAWholeZoomIsSaved() {
        // The zoom is saved before the screen opens, so the camera must start at 5.
        WeatherHelper.SetZoomForCity(app, "London", 5);
        startMainScreen();
        CameraPosition camera = map.getCameraPosition();
        assertEquals(51.5085, camera.target.latitude, 1e-6);
        assertEquals(-0.1257, camera.target.longitude, 1e-6);
        assertEquals(5f, camera.zoom, 0f);

        // A zoom of 7.6 is cut down to the whole level 7 on the camera and in the saved value; it
        // is not rounded to 8.
        map.moveCamera(CameraUpdateFactory.zoomTo(7.6f));
        assertEquals(7f, map.getCameraPosition().zoom, 0f);
        assertEquals(7, WeatherHelper.GetZoomForCity(app, "London"));
    }

    @Test
    public void animateStepsOnceASecondUntilPressedAgain() {
        startMainScreen();
        Button animate = activity.findViewById(R.id.btnAnimate);
        animate.performClick();
        assertEquals(app.getString(R.string.stop), animate.getText().toString());
        // Animation first steps from the newest frame to the oldest, 12, as Next does, and moves
        // to 11 about a second later; 800 ms leaves a margin for timing.
        TestSupport.waitFor(() -> shown() == 12);
        long first = System.currentTimeMillis();
        TestSupport.waitFor(() -> shown() == 11);
        assertTrue(System.currentTimeMillis() - first > 800);

        animate.performClick();
        assertEquals(app.getString(R.string.animate), animate.getText().toString());
        long stopped = System.currentTimeMillis();
        // 1.2 seconds is longer than one step, so a running animation would have moved on from
        // frame 11.
        TestSupport.waitFor(() -> System.currentTimeMillis() - stopped > 1200);
        assertShown(11);
    }

    @Test
    public void tileUrlTakesTheTimeOnlyWithOneTemplateAndNoneIsMadePastMaxZoom() throws Exception {
        // Templates use %1$ for x, %2$ for y, %3$ for zoom and %4$ for the time, so (5, 7, 8)
        // gives "h/1600000000/8-5-7.png"; zoom 9 lies past this provider's limit and gives null.
        MapTileProvider timed = new MapTileProvider(app, "r", 8, 8, 0, 256, 256, null, 1600000000L,
                "h/%4$s/%3$d-%1$d-%2$d.png");
        assertEquals("h/1600000000/8-5-7.png", timed.getTileUrl(5, 7, 8));
        assertNull(timed.getTileUrl(5, 7, 9));

        // Without a time the template has three placeholders, and this provider still gives a URL
        // at zoom 20.
        MapTileProvider unlimited = new MapTileProvider(app, "o", 1, 0, 0, 256, 256, null, "t/%3$d/%1$d/%2$d");
        assertEquals("t/20/5/7", unlimited.getTileUrl(5, 7, 20));

        MapTileProvider several = new MapTileProvider(app, "s", 2, 0, 0, 256, 256, null, 99L,
                "a/%3$d/%1$d/%2$d", "b/%3$d/%1$d/%2$d");
        Set<String> urls = new HashSet<>();
        // With two templates each URL uses one of them; 100 calls are enough to see both.
        for (int i = 0; i < 100; i++) urls.add(several.getTileUrl(5, 7, 3));
        assertEquals(new HashSet<>(Arrays.asList("a/3/5/7", "b/3/5/7")), urls);

        // the map asks for tiles from several threads at once
        AtomicBoolean mixed = new AtomicBoolean();
        // Eight threads, each with its own x and 20,000 values of y; a URL that does not match its
        // own inputs would mean threads mixed their values inside the provider.
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            int x = t;
            threads[t] = new Thread(() -> {
                for (int y = 0; y < 20000; y++)
                    if (!timed.getTileUrl(x, y, 8).equals("h/1600000000/8-" + x + "-" + y + ".png")) mixed.set(true);
            });
            threads[t].start();
        }
        for (Thread t : threads) t.join();
        assertFalse(mixed.get());
    }

    @Test
    public void tileIsFetchedFromItsServerNullWhenItFailsAndNoTilePastMaxZoom() throws Exception {
        // A 4x4 red PNG is the body that the server returns for the one tile it has.
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] body = png.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only this path exists; any other gets a 404 with no body, since -1 means no response
            // body.
            boolean found = exchange.getRequestURI().getPath().equals("/tiles/3/5/7.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MapTileProvider provider = new MapTileProvider(app, "t", 1, 5, 0, 256, 256, null,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/tiles/%3$d/%1$d/%2$d.png");
            // The tile goes through the image loader and comes back as PNG bytes at the provider's
            // size; the centre pixel proves the server's image came through.
            Tile tile = provider.getTile(5, 7, 3);
            assertEquals(256, tile.width);
            Bitmap got = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
            assertEquals(Color.RED, got.getPixel(2, 2));

            // y 8 hits a 404, the loader gives no bitmap, and getTile returns null so the map may
            // ask again later.
            assertNull(provider.getTile(5, 8, 3));
            // Zoom 6 is past this provider's limit, so getTile returns the shared NO_TILE constant
            // itself, which assertSame checks.
            assertSame(TileProvider.NO_TILE, provider.getTile(5, 7, 6));
        } finally {
            server.stop(0);
        }
    }

    /** Main screen with one saved city, until the fragment's map holds the radar overlays. */
    private void startMainScreen() {
        open(null);
        awaitRadar();
    }

    /** Main screen with one saved city and its page, the radar at radarUrl when given. */
    private void open(String radarUrl) {
        TestSupport.setUp(app, "London");
        // The URL is committed synchronously, so it is stored before the page is built and reads
        // it.
        if (radarUrl != null)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_radar_url", radarUrl).commit();
        // Granted up front, so MainActivity does not request the permissions when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = TestSupport.firstPage(activity);
    }

    /** Waits until the map of the page's current view holds the radar overlays. */
    private void awaitRadar() {
        // map is cleared first, so the wait cannot pass on a map from an earlier view; getMapAsync
        // delivers the map of the page's current MapView.
        map = null;
        fragment.mMapView.getMapAsync(m -> map = m);
        TestSupport.waitFor(() -> map != null && !map.getTileOverlays().isEmpty());
    }

    private MapTileProvider provider(int index) {
        return (MapTileProvider) map.getTileOverlays().get(index).getOptions().getTileProvider();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int shown() {
        int index = -1;
        for (int i = 0; i < map.getTileOverlays().size(); i++) {
            if (map.getTileOverlays().get(i).isVisible()) {
                // A second visible overlay fails the test here, so shown() returns the index only
                // when exactly one overlay is visible.
                assertEquals("more than one visible", -1, index);
                index = i;
            }
        }
        return index;
    }

    /** Only overlay index is visible and the label shows its frame's time. */
    private void assertShown(int index) {
        assertEquals(index, shown());
        // The label is the frame's date and time, each formatted by the app's current locale and
        // time settings.
        Date time = new Date(provider(index).Time * 1000);
        assertEquals(DateFormat.getDateFormat(app).format(time) + " " + DateFormat.getTimeFormat(app).format(time),
                ((TextView) activity.findViewById(R.id.tvRadarDateTime)).getText().toString());
    }
}
