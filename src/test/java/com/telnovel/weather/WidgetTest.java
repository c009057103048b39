/*
 * Places widgets on Robolectric's home screen and checks what each draws, which screens its taps
 * open, and the alarms and broadcasts its providers send. ShadowHomeScreen makes partial updates
 * land on the placed views, so the clock texts can be read like the rest. Widgets are placed
 * through place, which waits until the temperature label fills from the loopback server; helpers
 * then read views by widget id, the background colour, recorded broadcasts and the widget ids
 * carried by scheduled alarms. TestSupport.setUp first saves the cities each test's widgets choose
 * from.
 */
package com.telnovel.weather;

import static android.appwidget.AppWidgetManager.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.res.Configuration;
import android.graphics.*;
import android.net.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.*;
import android.widget.*;

import com.rarepebble.colorpicker.ColorPickerView;
import com.telnovel.weather.Helpers.WeatherHelper;
import com.telnovel.weather.Services.ClockService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.text.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ShadowHomeScreen.class)
public class WidgetTest {

    /** Applies partial updates (ClockService's), which Robolectric's home screen leaves out. */
    @Implements(AppWidgetManager.class)
    public static class ShadowHomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Reapplies the partial RemoteViews onto the view already placed for that widget id,
            // keeping the parts they leave untouched.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * host places widgets and returns their views; alarms exposes the AlarmManager's scheduled
     * alarms and can fire them.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Test
    public void placedWidgetIsDrawnWithItsCitysWeather() {
        TestSupport.setUp(app, "London", "Paris");
        int id = host.createWidget(WidgetActivity.class, R.layout.widget);
        // The update button is hidden while the first load runs and shown once the temperature has
        // filled in.
        assertEquals(INVISIBLE, view(id, R.id.update_button).getVisibility()); // loading
        TestSupport.waitFor(() -> !text(id, R.id.tvTemperature).isEmpty());
        assertEquals(VISIBLE, view(id, R.id.update_button).getVisibility());
        assertEquals(GONE, view(id, R.id.tvLoading).getVisibility());
        // Eight labels joined by single spaces, in the order listed, match the loopback server's
        // London data in Celsius and m/s.
        assertEquals("London 13.0 °C 15 °C / 11 °C 1012 hPa 82% 5.1 m/s 75% light rain", text(id, R.id.tvCity,
                R.id.tvTemperature, R.id.tvForecast, R.id.tvPressure, R.id.tvHumidity, R.id.tvWindSpeed, R.id.tvClouds, R.id.tvWeatherString));
        // The icon holder's first child is inflated from the light rain icon layout.
        assertEquals(R.layout.icon_light_rain, ((ViewGroup) view(id, R.id.llIcon)).getChildAt(0).getSourceLayoutResId());
        assertNotNull(((ImageView) view(id, R.id.ivMoonPhase)).getDrawable());
        // With no colour chosen, the background uses the set-up screen's default colour.
        assertEquals(WidgetConfigurationActivity.DEFAULT_COLOR, background(id));
        // A tap on the widget itself opens MainActivity; the locality button opens the system
        // location settings.
        host.getViewFor(id).performClick();
        assertEquals(".MainActivity", started().getComponent().getShortClassName());
        view(id, R.id.btnLocalitySetting).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
    }

    @Test
    public void setUpScreenSavesCityAndColourAndRedrawsTheWidget() {
        TestSupport.setUp(app, "London", "Paris");
        // The big widget is placed and loaded first, so the set-up screen edits an existing
        // widget.
        int id = place(WidgetBigActivity.class, R.layout.widget_big);
        // Robolectric also gives explicit broadcasts to receivers whose filter matches; Android does not
        for (ShadowApplication.Wrapper r : shadowOf(app).getRegisteredReceivers()) {
            if (!(r.broadcastReceiver instanceof WidgetBigActivity)) app.unregisterReceiver(r.broadcastReceiver);
        }
        Activity screen = setUpScreen(WidgetConfigurationActivityBig.class, id);
        ListView list = screen.findViewById(R.id.lvList);
        // Position 1 picks the second saved city, Paris.
        shadowOf(list).performItemClick(1);
        screen.findViewById(R.id.rlColor).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView picker = (ColorPickerView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        ((SeekBar) picker.getChildAt(2)).setProgress(200); // the red slider
        // The expected background further down, argb(0x96, 200, 0, 0), takes its red of 200 from
        // the slider.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Select returns RESULT_OK with the widget id and sends one update broadcast to the big
        // provider for this id only.
        screen.findViewById(R.id.btnSelect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, -1));
        assertEquals(Arrays.asList(ACTION_APPWIDGET_UPDATE + " .WidgetBigActivity [" + id + "]"), broadcasts());
        TestSupport.waitFor(() -> text(id, R.id.tvCity).equals("Paris"));
        assertEquals("16.5 °C", text(id, R.id.tvTemperature));
        assertEquals(Color.argb(0x96, 200, 0, 0), background(id));
        // Opening the screen again checks position 1, so the chosen city was stored.
        ListView again = setUpScreen(WidgetConfigurationActivityBig.class, id).findViewById(R.id.lvList);
        assertEquals(1, again.getCheckedItemPosition());
    }

    @Test
    public void alarmRunsClockServiceWhichWritesDateAndTime() {
        TestSupport.setUp(app, "London");
        int small = place(WidgetSmallActivity.class, R.layout.widget_small);
        int big = place(WidgetBigActivity.class, R.layout.widget_big);
        Date before = new Date();
        // Walks a copy of the scheduled alarms; each fired alarm must start ClockService, which
        // the test then creates and runs itself with start id 1.
        for (var alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(".Services.ClockService", service.getComponent().getShortClassName());
            Robolectric.buildService(ClockService.class, service).create().startCommand(0, 1);
        }
        Date after = new Date();
        // The small widget shows the long date; the big one puts the weekday name before the same
        // pattern.
        SimpleDateFormat date = (SimpleDateFormat) DateFormat.getLongDateFormat(app);
        assertAtEither(text(small, R.id.tvDate), date, before, after);
        assertAtEither(text(big, R.id.tvDate), new SimpleDateFormat("EEEE " + date.toPattern()), before, after);
        assertAtEither(text(small, R.id.tvTime), DateFormat.getTimeFormat(app), before, after);
        assertAtEither(text(big, R.id.tvTime), DateFormat.getTimeFormat(app), before, after);
    }

    @Test
    public void configurationChangeUpdatesEachProvidersWidgets() {
        TestSupport.setUp(app, "London");
        int small = place(WidgetActivity.class, R.layout.widget);
        int big = place(WidgetBigActivity.class, R.layout.widget_big);
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.onConfigurationChanged(turned); // as Android calls it; Robolectric's ActivityThread does not
        // One update broadcast per provider, each listing only that provider's widget ids, in the
        // order the widgets were placed.
        assertEquals(Arrays.asList(ACTION_APPWIDGET_UPDATE + " .WidgetActivity [" + small + "]",
                ACTION_APPWIDGET_UPDATE + " .WidgetBigActivity [" + big + "]"), broadcasts());
    }

    @Test
    public void widgetCityFallsBackToTheFirst() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        TestSupport.setUp(app, "Tokyo");
        prefs.edit().putInt("WidgetCity7", 1).commit(); // saved while a second city existed
        // Index 1 is past the one saved city, so the widget gets the first city instead.
        assertEquals("Tokyo", WeatherHelper.GetCityForAppWidget(7, prefs));
    }

    @Test
    public void setUpScreenWithoutIdOrChosenCity() {
        // Without EXTRA_APPWIDGET_ID the set-up screen finishes at once with RESULT_CANCELED.
        Activity noId = Robolectric.buildActivity(WidgetConfigurationActivity.class).setup().get();
        assertTrue(noId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());
        TestSupport.setUp(app, "London", "Paris");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("WidgetCity5", 2).commit(); // a city since deleted
        Activity none = setUpScreen(WidgetConfigurationActivity.class, 5);
        // An out-of-range stored index leaves no item checked, and Select then only shows a toast
        // and keeps the screen open.
        assertEquals(ListView.INVALID_POSITION, ((ListView) none.findViewById(R.id.lvList)).getCheckedItemPosition());
        none.findViewById(R.id.btnSelect).performClick();
        assertEquals("Select city", ShadowToast.getTextOfLatestToast());
        assertFalse(none.isFinishing());
        // With London as the only city, the same stored index no longer blocks Select, which
        // returns RESULT_OK.
        TestSupport.setUp(app, "London");
        Activity one = setUpScreen(WidgetConfigurationActivity.class, 5);
        one.findViewById(R.id.btnSelect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(one).getResultCode());
    }

    @Test
    public void widgetsOfOneProviderKeepTheirOwnTapsAndAlarms() {
        TestSupport.setUp(app, "London");
        // The current network is kept so it can be restored after the offline part.
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        var cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        cm.setActiveNetworkInfo(null);
        // Two widgets of one provider placed while offline both show No internet, and each gets
        // its own alarm carrying its id.
        int[] ids = host.createWidgets(WidgetActivity.class, R.layout.widget, 2);
        assertEquals("No internet No internet", text(ids[0], R.id.tvLoading) + " " + text(ids[1], R.id.tvLoading));
        assertEquals(VISIBLE, view(ids[0], R.id.tvLoading).getVisibility());
        assertArrayEquals(ids, alarmIds());
        // The settings tap carries the tapped widget's own id into WidgetConfigurationActivity.
        view(ids[0], R.id.ivSetting).performClick();
        Intent setUp = started();
        assertEquals(".WidgetConfigurationActivity", setUp.getComponent().getShortClassName());
        assertEquals(ids[0], setUp.getIntExtra(EXTRA_APPWIDGET_ID, -1));
        cm.setActiveNetworkInfo(online);
        // Back online, updating the first widget fetches only its weather; the second still reads
        // No internet.
        view(ids[0], R.id.update_button).performClick();
        TestSupport.waitFor(() -> !(text(ids[0], R.id.tvTemperature) + text(ids[1], R.id.tvTemperature)).isEmpty());
        assertEquals("13.0 °C", text(ids[0], R.id.tvTemperature));
        assertEquals("No internet", text(ids[1], R.id.tvLoading));

        // Deleting the first widget cancels only its alarm; disabling the provider then stops
        // ClockService.
        toProvider(new Intent(ACTION_APPWIDGET_DELETED).putExtra(EXTRA_APPWIDGET_ID, ids[0]));
        assertArrayEquals(new int[]{ids[1]}, alarmIds());
        toProvider(new Intent(ACTION_APPWIDGET_DISABLED)); // the last one is gone
        assertEquals(".Services.ClockService", shadowOf(app).getNextStoppedService().getComponent().getShortClassName());
    }

    private View view(int widgetId, int viewId) {
        return host.getViewFor(widgetId).findViewById(viewId);
    }

    /**
     * Joins the texts of the given views with single spaces, in the order given.
     */
    private String text(int widgetId, int... viewIds) {
        StringJoiner texts = new StringJoiner(" ");
        for (int v : viewIds) texts.add(((TextView) view(widgetId, v)).getText());
        return texts.toString();
    }

    /**
     * Returns the background tint colour and checks that the image alpha equals that colour's
     * alpha.
     */
    private int background(int widgetId) {
        ImageView bg = (ImageView) view(widgetId, R.id.bck_image);
        int color = ((PorterDuffColorFilter) bg.getColorFilter()).getColor();
        assertEquals(Color.alpha(color), bg.getImageAlpha());
        return color;
    }

    /**
     * Creates the widget and waits until its temperature label fills, so its first load is done
     * before the test goes on.
     */
    private int place(Class<? extends MyBaseWidget> provider, int layout) {
        int id = host.createWidget(provider, layout);
        TestSupport.waitFor(() -> !text(id, R.id.tvTemperature).isEmpty());
        return id;
    }

    private Activity setUpScreen(Class<? extends WidgetConfigurationActivity> screen, int widgetId) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra(EXTRA_APPWIDGET_ID, widgetId)).setup().get();
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Sends the broadcast straight to WidgetActivity and idles so its receiver has run before the
     * caller checks.
     */
    private void toProvider(Intent intent) {
        app.sendBroadcast(intent.setClass(app, WidgetActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lists each recorded broadcast as action, short class name and widget id array, such as an
     * update to .WidgetBigActivity with [id].
     */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sent.add(i.getAction() + " " + i.getComponent().getShortClassName() + " " + Arrays.toString(i.getIntArrayExtra(EXTRA_APPWIDGET_IDS)));
        }
        return sent;
    }

    /**
     * Reads the widget id each scheduled alarm's pending intent carries, -1 when absent, sorted so
     * scheduling order does not matter.
     */
    private int[] alarmIds() {
        return alarms.getScheduledAlarms().stream().mapToInt(a ->
                shadowOf(a.operation).getSavedIntent().getIntExtra(EXTRA_APPWIDGET_ID, -1)).sorted().toArray();
    }

    /** The clock may turn between two moments; either one's text is right. */
    private static void assertAtEither(String actual, Format f, Date before, Date after) {
        assertTrue(actual, actual.equals(f.format(before)) || actual.equals(f.format(after)));
    }
}
