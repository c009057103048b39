/*
 * Runs the app as a user would see it rather than checking it: it saves the cities, grants
 * location, launches MainActivity from the package's launch intent and then walks every pager
 * page. For each page it waits for loading to end and writes the page's headline texts and each
 * forecast row to target/main-screen.txt. Finally it returns to the first page and draws the whole
 * window into target/main-screen.png. Native graphics and a fixed 400 by 800 dp screen make the
 * image real pixels at a set size.
 */
package com.telnovel.weather;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * The start (./start), not a test: launches MainActivity as the launcher would, against the
 * loopback weather server, prints each page's texts and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The start.cities system property, split on ';', picks the cities; left empty it falls
        // back to London and Paris.
        String given = System.getProperty("start.cities", "");
        TestSupport.setUp(app, given.isEmpty() ? new String[]{"London", "Paris"} : given.split(";"));
        // the user allows the location prompt
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // Launching with the package's own launch intent matches what the home screen sends.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewPager pager = a.findViewById(R.id.pager);

        // the pager builds only the pages beside the current one, so it is moved to each in turn
        try (PrintWriter out = new PrintWriter(new FileOutputStream("target/main-screen.txt"))) {
            for (int page = 0; page < pager.getAdapter().getCount(); page++) {
                pager.setCurrentItem(page, false);
                // instantiateItem yields the page's fragment so its view can be read once loaded.
                Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, page);
                TestSupport.waitFor(() -> f.getView() != null
                        && f.getView().findViewById(R.id.tvLoading).getVisibility() != View.VISIBLE);
                View v = f.getView();
                int[] ids = {R.id.tvCity, R.id.tvTemperature, R.id.tvForecast, R.id.tvWeatherString, R.id.tvDate};
                StringBuilder line = new StringBuilder();
                for (int id : ids) line.append(((TextView) v.findViewById(id)).getText()).append("  ");
                // Each page becomes one numbered line, such as '1. ' followed by the city,
                // temperature, forecast, weather text and date joined by two spaces.
                out.println((page + 1) + ". " + line.toString().trim());
                // each forecast row as the list's own adapter binds it
                RecyclerView.Adapter rows = ((RecyclerView) v.findViewById(R.id.rvList)).getAdapter();
                for (int i = 0; rows != null && i < rows.getItemCount(); i++) {   // none for an unknown city
                    // View type 0 is passed for every row, and each holder is created and bound
                    // fresh, so rows need not be on screen.
                    RecyclerView.ViewHolder h = rows.createViewHolder((RecyclerView) v.findViewById(R.id.rvList), 0);
                    rows.bindViewHolder(h, i);
                    View row = h.itemView;
                    out.println("    " + ((TextView) row.findViewById(R.id.tvDay)).getText()
                            + ", " + ((TextView) row.findViewById(R.id.tvDate)).getText()
                            + ": " + ((TextView) row.findViewById(R.id.tvTemp)).getText()
                            + " / " + ((TextView) row.findViewById(R.id.tvTemperatureMin)).getText()
                            + ", " + ((TextView) row.findViewById(R.id.tvDescrription)).getText());
                }
            }
        }

        pager.setCurrentItem(0, false);
        // lets the frames after the loads lay the screen out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the idle above has settled.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
