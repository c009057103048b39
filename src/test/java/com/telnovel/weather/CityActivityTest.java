/*
 * Robolectric tests of the city list screen and of GeocoderHelper. The first test drives
 * CityActivity through button clicks, a drag made of real touch events and delete confirmations,
 * and after each step checks that the saved preference and the drag list's adapter hold the same
 * cities in the same order. The second test replaces the platform Geocoder with a shadow that
 * returns a set answer or throws, and walks fetchCityName through each of its branches.
 */
package com.telnovel.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.telnovel.weather.Helpers.GeocoderHelper;
import com.telnovel.weather.Helpers.WeatherHelper;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CityActivityTest.ShadowGeocoderAnswer.class)
public class CityActivityTest {
    private static final String HERE = CityActivity.CURRENT_LOCATION;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Answers every Geocoder with the list the test sets; null stands for a failing service. */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderAnswer {
        /**
         * Static because Robolectric creates a new shadow for each Geocoder that fetchCityName
         * builds; the test sets answer before a call and reads asked after it.
         */
        static List<Address> answer;
        static double[] asked;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
            asked = new double[]{lat, lon};
            // A null answer throws, as a failing service would, so the test can check that
            // fetchCityName returns "" instead of failing.
            if (answer == null) throw new IOException("service not available");
            return answer;
        }
    }

    @Test
    public void addingDraggingAndDeletingCitiesIsSaved() {
        // Saved before the activity is built, because onCreate reads the list only once.
        WeatherHelper.SaveCities(new ArrayList<>(Arrays.asList("London", HERE)), app);
        CityActivity activity = Robolectric.buildActivity(CityActivity.class).setup().get();
        DragListView list = activity.findViewById(R.id.dragListView);

        add(activity, "Paris");
        assertEquals("", ((EditText) activity.findViewById(R.id.etCity)).getText().toString());
        // Blank input trims to an empty string and London is already listed, so neither call
        // changes the list; only Paris has been appended at the end.
        add(activity, "  ");
        add(activity, "London");
        assertSavedAndListed(list, "London", HERE, "Paris");

        // A finger on Paris's grab handle, moved in steps above London's row and lifted: the
        // library reorders the adapter's list and calls the screen's onItemDragEnded.
        View paris = row(list, 2), london = row(list, 0);
        View handle = paris.findViewById(R.id.ivDrag);
        // The target is the top edge of London's row (its centre minus half its height), so the
        // dragged row passes above row 0 and settles at position 0.
        float from = centreY(list, handle), to = centreY(list, london) - london.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, handle, from);
        // Ten equal steps, for example from y 200 to y 0 they are 180, 160, and so on down to 0,
        // so the library sees a moving finger and swaps rows along the way.
        for (int i = 1; i <= 10; i++) touch(list, MotionEvent.ACTION_MOVE, handle, from + (to - from) * i / 10);
        touch(list, MotionEvent.ACTION_UP, handle, to);
        // Two seconds of main-looper time let the library finish the drop, so onItemDragEnded has
        // saved the new order before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSavedAndListed(list, "Paris", "London", HERE);

        // In the order Paris, London, Current location, the first call deletes London; Current
        // location then moves to position 1, so the second call deletes it.
        delete(list, 1);
        assertSavedAndListed(list, "Paris", HERE);
        delete(list, 1);
        assertSavedAndListed(list, "Paris");
    }

    @Test
    public void geocodedNameHasTheCountryWhenKnownAndIsEmptyWhenNothingIsFound() {
        Location here = new Location("gps");
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        Address address = new Address(Locale.UK);
        address.setLocality("Paris");
        address.setCountryCode("FR");
        ShadowGeocoderAnswer.answer = Collections.singletonList(address);
        assertEquals("Paris,FR", new GeocoderHelper().fetchCityName(app, here));
        // A delta of 0 means the coordinates must reach the geocoder exactly as the Location holds
        // them.
        assertArrayEquals(new double[]{48.85, 2.35}, ShadowGeocoderAnswer.asked, 0);

        address.setCountryCode(null);
        assertEquals("Paris", new GeocoderHelper().fetchCityName(app, here));

        // An address without a locality counts as nothing found, even though the list is not
        // empty.
        address.setLocality(null);
        assertEquals("", new GeocoderHelper().fetchCityName(app, here));
        ShadowGeocoderAnswer.answer = Collections.emptyList();
        assertEquals("", new GeocoderHelper().fetchCityName(app, here));
        // A null answer makes the shadow throw; fetchCityName's catch still returns "".
        ShadowGeocoderAnswer.answer = null;
        assertEquals("", new GeocoderHelper().fetchCityName(app, here));
    }

    /**
     * Checks both the stored preference and the adapter's own list, in order.
     */
    private void assertSavedAndListed(DragListView list, String... cities) {
        assertEquals(Arrays.asList(cities), WeatherHelper.GetCities(app));
        assertEquals(Arrays.asList(cities), list.getAdapter().getItemList());
    }

    private static void add(CityActivity activity, String city) {
        ((EditText) activity.findViewById(R.id.etCity)).setText(city);
        activity.findViewById(R.id.btnAdd).performClick();
        // Runs anything the click posted to the main looper before the next step looks at the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(DragListView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // throws NullPointerException for such a position.
        return list.getRecyclerView().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's delete button, then the confirm dialog's positive button. */
    private static void delete(DragListView list, int position) {
        row(list, position).findViewById(R.id.ivDelete).performClick();
        // The latest dialog is the confirmation that the delete click has just shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float centreY(View root, View view) {
        int[] r = new int[2], v = new int[2];
        root.getLocationInWindow(r);
        view.getLocationInWindow(v);
        // The view's centre in the root's coordinates; for example, a root at y 100 and a view at
        // y 250 that is 40 high give 170.
        return v[1] - r[1] + view.getHeight() / 2f;
    }

    private static void touch(DragListView list, int action, View handle, float y) {
        int[] r = new int[2], v = new int[2];
        list.getLocationInWindow(r);
        handle.getLocationInWindow(v);
        long now = SystemClock.uptimeMillis();
        // The x value stays on the middle of the grab handle, measured from the list's left edge,
        // so each event lands on the handle while only y changes.
        MotionEvent e = MotionEvent.obtain(now, now, action, v[0] - r[0] + handle.getWidth() / 2f, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
        // Twenty milliseconds between events give the library's posted work time to run, as
        // between the events of a real finger.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
