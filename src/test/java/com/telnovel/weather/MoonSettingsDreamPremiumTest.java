/*
 * Drives the moon, settings, daydream and premium screens through Robolectric and checks what they
 * show against values the test works out itself. Wherever a shown value depends on the clock, the
 * test takes the time before and after the screen loads and accepts the text for either moment
 * through oneOf. Screens that fetch weather first call TestSupport.setUp so the loopback server
 * answers, then TestSupport.waitFor runs the main looper until the view fills in. The moon helpers
 * are also checked directly, at exact band edges and half a day either side of a full and a new
 * moon.
 */
package com.telnovel.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.dreams.*;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.*;

import com.bradsbrain.simpleastronomy.MoonPhaseFinder;
import com.telnovel.weather.Business.MyDream;
import com.telnovel.weather.Helpers.WeatherHelper;

import java.lang.reflect.Proxy;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MoonSettingsDreamPremiumTest {
    /**
     * The Robolectric application, shared by every test here for preferences, formats and system
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void moonScreenShowsTodayThenTheNextFullAndNewMoonInOrder() {
        // Times taken before and after the load bound the moment the screen read the clock, so its
        // phase, picture, date and time must match one of the two.
        Date before = new Date();
        View v = Robolectric.buildActivity(MoonActivity.class).setup().get().getWindow().getDecorView();
        // Waits until the loading label is hidden, which is taken as the screen having filled in
        // its rows.
        TestSupport.waitFor(() -> v.findViewById(R.id.tvMoonLoading).getVisibility() == View.GONE);
        Date after = new Date();
        Calendar c0 = cal(before), c1 = cal(after);
        // GetMoonVisible's key is the percentage text that the phase label shows.
        oneOf(text(v, R.id.tvMoonPahase), WeatherHelper.GetMoonVisible(c0).getKey(), WeatherHelper.GetMoonVisible(c1).getKey());
        oneOf(res(v, R.id.ivMoonPhase), MoonActivity.GetMoonDrawable(MoonPhaseFinder.getMoonAngle(c0)),
                MoonActivity.GetMoonDrawable(MoonPhaseFinder.getMoonAngle(c1)));
        Format df = DateFormat.getLongDateFormat(app), tf = DateFormat.getTimeFormat(app);
        oneOf(text(v, R.id.tvMoonDate), df.format(before), df.format(after));
        oneOf(text(v, R.id.tvMoonTime), tf.format(before), tf.format(after));

        Date full = MoonPhaseFinder.findFullMoonFollowing(c0), nw = MoonPhaseFinder.findNewMoonFollowing(c0);
        boolean f = !full.after(nw);                                     // the earlier one first
        // If the full moon falls on or before the new moon it fills the first row, else the new
        // moon does; a full moon in 3 days and a new moon in 17 puts Full moon first.
        Date first = f ? full : nw, second = f ? nw : full;
        // The first event must lie after the start time, not at or before it.
        assertTrue(first.after(before));
        assertEquals(f ? "Full moon" : "New moon", text(v, R.id.tvMoonPahase1));
        // Angle 180 gives the full moon's picture and 0 the new moon's, through the same
        // GetMoonDrawable used for any angle.
        assertEquals(MoonActivity.GetMoonDrawable(f ? 180 : 0), res(v, R.id.ivMoonPhase1));
        // the finder's time depends on where its search starts by under a second
        oneOf(text(v, R.id.tvMoonDate1) + text(v, R.id.tvMoonTime1), at(first, -1000), at(first, 1000));
        assertEquals(f ? "New moon" : "Full moon", text(v, R.id.tvMoonPahase2));
        assertEquals(MoonActivity.GetMoonDrawable(f ? 0 : 180), res(v, R.id.ivMoonPhase2));
        // Each row's date and time are compared as one string, formatted by at for a second either
        // side of the found event.
        oneOf(text(v, R.id.tvMoonDate2) + text(v, R.id.tvMoonTime2), at(second, -1000), at(second, 1000));
    }

    @Test
    public void unitsPickedInSettingsShowOnTheMainScreenWhenTheUserComesBack() {
        // Saves London as the only city and points the app at the loopback server, whose London
        // reading shows as 13.0 °C in Celsius.
        TestSupport.setUp(app, "London");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View m = main.get().getWindow().getDecorView();
        TestSupport.waitFor(() -> m.findViewById(R.id.tvTemperature) != null && text(m, R.id.tvTemperature).length() > 0);
        assertEquals("13.0 °C", text(m, R.id.tvTemperature));
        // Pausing stands for leaving the main screen to open settings; the resume further down
        // stands for coming back.
        main.pause();

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = s.getListView();
        assertEquals("Celsius", s.findPreference(SettingsActivity.TEMP_PREF).getSummary());
        // With nothing stored, the daydream opacity summary reads 50.
        assertEquals("50", s.findPreference(SettingsActivity.DAYDREAM_PREF).getSummary());
        for (int unit = 0; unit < 2; unit++) {                               // temperature, wind speed
            // Clicking list position 0 and then 1 opens each unit's choice dialog; idling lets the
            // dialog show before it is read.
            list.performItemClick(null, unit, unit);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Fahrenheit, mph
            // Idling again applies the choice, so the stored unit and its summary change before
            // the next click.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Fahrenheit", s.findPreference(SettingsActivity.TEMP_PREF).getSummary());
        list.performItemClick(null, 4, 4);                                   // daydream settings
        // The daydream entry hands off to the system's dream settings rather than a screen of its
        // own.
        assertEquals(Settings.ACTION_DREAM_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());

        main.resume();                                                       // Back
        // The resumed screen reformats from the new units: 13 × 9/5 + 32 = 55.4 °F, and the wind
        // now reads 11.41 mph.
        TestSupport.waitFor(() -> text(m, R.id.tvTemperature).equals("55.4 °F"));
        assertEquals("11.41 mph", text(m, R.id.tvWindSpeed));
        // The first active notification's content text must show the same Fahrenheit reading.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("55.4 °F", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());
    }

    @Test
    public void daydreamShowsClockTemperatureAndBatteryAtChosenOpacityFromARandomStart() throws Exception {
        // Stores an opacity of 30, which the dream applies as alpha 0.3 to its date-time and
        // battery groups.
        TestSupport.setUp(app, "London");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingsActivity.DAYDREAM_PREF, "30").commit();
        // A sticky battery broadcast of level 43 on scale 50 is what the dream reads, giving 43 /
        // 50 = 86%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 43)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        Date before = new Date();
        // As the system: bind, attach, start the DreamActivity asked for (no dream manager here).
        MyDream dream = Robolectric.buildService(MyDream.class).create().get();
        List<Intent> asked = new ArrayList<>();
        // The proxy answers every dream manager call with null and records only the intents passed
        // to startDreamActivity, so the test can start that activity itself.
        ReflectionHelpers.setField(dream, "mDreamManager", Proxy.newProxyInstance(IDreamManager.class.getClassLoader(),
                new Class<?>[] {IDreamManager.class}, (p, m, args) -> {
                    if (m.getName().equals("startDreamActivity")) asked.add((Intent) args[0]);
                    return null;
                }));
        // Binding returns the dream's binder; attaching through it starts the dream the way the
        // system would, and idling runs the steps it posts.
        IDreamService service = IDreamService.Stub.asInterface(dream.onBind(new Intent()));
        service.attach(new Binder(), false, false, new IRemoteCallback.Stub() { public void sendResult(Bundle b) { } });
        shadowOf(Looper.getMainLooper()).idle();
        // The first recorded intent launches the DreamActivity that hosts the dream's window.
        Robolectric.buildActivity(DreamActivity.class, asked.get(0)).setup();
        View v = dream.getWindow().getDecorView();
        TestSupport.waitFor(() -> text(v, R.id.tvTemperature).length() > 0);
        Date after = new Date();

        assertEquals("13.0 °C", text(v, R.id.tvTemperature));
        Format tf = DateFormat.getTimeFormat(app);
        oneOf(text(v, R.id.tvTime), tf.format(before), tf.format(after));
        // The date line is the weekday name, a space, then the long date, compared only against
        // the after moment.
        assertEquals(new SimpleDateFormat("EEEE").format(after) + " " + DateFormat.getLongDateFormat(app).format(after),
                text(v, R.id.tvDate));
        assertEquals("86%", text(v, R.id.tvBatteryPercent));
        assertEquals(0.3f, v.findViewById(R.id.llDateTime).getAlpha(), 1e-6);
        assertEquals(0.3f, v.findViewById(R.id.llBattery).getAlpha(), 1e-6);
        View c = v.findViewById(R.id.rlMainView);                     // its padding is the random start
        Point screen = new Point();
        dream.getWindowManager().getDefaultDisplay().getSize(screen);
        // The start must lie off the top-left corner yet inside the screen; zero padding on both
        // sides fails the first check.
        assertTrue(c.getPaddingLeft() + c.getPaddingTop() > 0);
        assertTrue(c.getPaddingLeft() < screen.x && c.getPaddingTop() < screen.y);
        service.detach();                       // ends the dream, so its posted updates stop
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removeAdsFailsUnpaidThenAnOwnedPurchaseMakesPremium() {
        // With no purchase owned, the button's purchase fails and an error dialog appears.
        PremiumActivity p = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        p.findViewById(R.id.btnPremium).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error purchasing: "));
        assertFalse(WeatherHelper.IsPremium(app));

        // mHelper is given an owned remove_ads purchase, so the next click succeeds with the
        // ads-removed message.
        p.mHelper.addOwnedPurchase("remove_ads");
        p.findViewById(R.id.btnPremium).performClick();
        assertEquals(app.getString(R.string.ads_removed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertActive(p.getWindow().getDecorView());
        assertTrue(WeatherHelper.IsPremium(app));
        // A freshly built PremiumActivity is also active, so the premium state is stored rather
        // than held by the first activity.
        assertActive(Robolectric.buildActivity(PremiumActivity.class).setup().get().getWindow().getDecorView());
    }

    @Test
    public void moonPercentageIsSymmetricAndTruncatedEitherSideOfFullAndNewMoon() {
        Calendar start = cal(new Date(1577836800000L));                 // 2020-01-01 UTC
        // Both events are found from the same start, so each check below probes half a day,
        // 43,200,000 ms, before or after one of them.
        long full = MoonPhaseFinder.findFullMoonFollowing(start).getTime();
        long nw = MoonPhaseFinder.findNewMoonFollowing(start).getTime();
        long halfDay = 43200000L;
        // Half a day moves the moon roughly 6 degrees, so just before full the angle sits between
        // 172 and 180 and just after between 180 and 188, and both sides read 96%.
        assertVisible(full - halfDay, "96%", 172, 180);
        assertVisible(full + halfDay, "96%", 180, 188);
        // Near the new moon the angle wraps: before it lies in 352 to 360, after it in 0 to 8, and
        // both read 3%.
        assertVisible(nw - halfDay, "3%", 352, 360);
        assertVisible(nw + halfDay, "3%", 0, 8);
    }

    @Test
    public void moonImagesChangeExactlyAtTheBandEdges() {
        // Each pair sits just under and at a band edge; 95 still maps to moon90 while 95.01 moves
        // on, and 350 wraps back to moon0.
        double[] a = {4.99, 5, 95, 95.01, 174.99, 175, 349.99, 350};
        int[] m = {R.drawable.moon0, R.drawable.moon15, R.drawable.moon90, R.drawable.moon100, R.drawable.moon170,
                R.drawable.moon180, R.drawable.moon345, R.drawable.moon0};
        for (int i = 0; i < a.length; i++) assertEquals("moon " + a[i], m[i], MoonActivity.GetMoonDrawable(a[i]));
        // WeatherHelper's set has other edges: 170 up to 189.99 all give moons_180, and 353 wraps
        // to moons_000.
        double[] w = {4.99, 5, 169.99, 170, 189.99, 190, 352.99, 353};
        int[] s = {R.drawable.moons_000, R.drawable.moons_010, R.drawable.moons_165, R.drawable.moons_180,
                R.drawable.moons_180, R.drawable.moons_195, R.drawable.moons_345, R.drawable.moons_000};
        for (int i = 0; i < w.length; i++) assertEquals("moons " + w[i], s[i], WeatherHelper.GetMoonDrawable(w[i]));
    }

    @Test
    public void aStoredValueThatIsNoEntryShowsNoSummary() {
        // 55 is none of the daydream list's entries, so no entry matches and the summary stays
        // null.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingsActivity.DAYDREAM_PREF, "55").commit();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNull(s.findPreference(SettingsActivity.DAYDREAM_PREF).getSummary());
    }

    /**
     * Checks GetMoonVisible at one moment: the angle must lie strictly between low and high, and
     * the key must be the given percentage text.
     */
    private static void assertVisible(long time, String percent, double low, double high) {
        Map.Entry<String, Double> moon = WeatherHelper.GetMoonVisible(cal(new Date(time)));
        assertTrue("angle " + moon.getValue(), low < moon.getValue() && moon.getValue() < high);
        assertEquals(percent, moon.getKey());
    }

    /**
     * Premium shows as the purchase button gone and the active label visible.
     */
    private static void assertActive(View premium) {
        assertEquals(View.GONE, premium.findViewById(R.id.btnPremium).getVisibility());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.tvActive).getVisibility());
    }

    /**
     * Passes when the shown value equals either candidate; used wherever the clock may move
     * between two readings.
     */
    private static void oneOf(Object shown, Object a, Object b) {
        assertTrue(shown + " is neither " + a + " nor " + b, shown.equals(a) || shown.equals(b));
    }

    /**
     * Formats d shifted by shift milliseconds as long date then time with no separator, to match
     * two labels read together.
     */
    private String at(Date d, long shift) {
        Date t = new Date(d.getTime() + shift);
        return DateFormat.getLongDateFormat(app).format(t) + DateFormat.getTimeFormat(app).format(t);
    }

    private static Calendar cal(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int res(View root, int id) {
        // Returns the resource id the ImageView's drawable was created from, through Robolectric's
        // shadow, so pictures compare as ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
