package com.telnovel.weather;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheSavedCitysTemperatureFromTheServer() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.setUp(app, "London");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> {
            TextView t = activity.findViewById(R.id.tvTemperature);
            return t != null && t.getText().length() > 0;
        });
        assertEquals("London", ((TextView) activity.findViewById(R.id.tvCity)).getText().toString());
        assertEquals("12.0 °C", ((TextView) activity.findViewById(R.id.tvTemperature)).getText().toString());
    }
}
