/*
 * Shows the moon's current phase as text and a picture, along with the dates and times of the next
 * new moon and the next full moon. onCreate calls ShowMoonPhase, which fills in the current phase
 * on the UI thread and builds the two shared formatters. It then starts a background thread that
 * estimates how far ahead each event lies and asks MoonPhaseFinder for the exact moment. That
 * thread stores the results in datefull and datenew and posts ShowFullMoon through mHandler, which
 * fills both rows on the UI thread. GetMoonDrawable turns a phase angle into one of the moon
 * pictures.
 */
package com.telnovel.weather;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradsbrain.simpleastronomy.MoonPhaseFinder;
import com.telnovel.weather.Helpers.WeatherHelper;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class MoonActivity extends AppCompatActivity {

    Context ctx;
    /**
     * Created with the activity on the UI thread, so runnables posted to it run there and may
     * touch views.
     */
    Handler mHandler = new Handler();
    Calendar cal;
    /**
     * The localized long-date and time formatters are set by ShowMoonPhase before the background
     * thread starts, and ShowFullMoon reads them again.
     */
    Format formatter1;
    Format formatter2;
    /**
     * Written by the background thread and read only after it posts ShowFullMoon, so both dates
     * are set by the time they are shown.
     */
    private Date datefull;
    private Date datenew;
    /**
     * Phase angle in degrees, on the same scale GetMoonDrawable uses: near 0 or 360 draws moon0,
     * and near 180 draws moon180.
     */
    double angle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moon);
        ctx = this;

        setTitle(R.string.action_moon);

        ShowMoonPhase();
    }

    /**
     * Fills the two rows so that the earlier of the two events is always in row 1 and the later
     * one is in row 2.
     */
    final Runnable ShowFullMoon = new Runnable() {
        public void run() {
            ((Activity) ctx).findViewById(R.id.tvMoonLoading).setVisibility(View.GONE);
            ((Activity) ctx).findViewById(R.id.llMoon1).setVisibility(View.VISIBLE);
            ((Activity) ctx).findViewById(R.id.llMoon2).setVisibility(View.VISIBLE);

            Double angle1 = 0.0;
            Double angle2 = 0.0;

            String date1, date2, time1, time2, dp1, dp2;

            // When the full moon is later, the new moon comes first, so row 1 gets the new moon
            // with angle2 0.0 (moon0) and row 2 gets the full moon with angle1 180.0 (moon180);
            // the else branch is the mirror case.
            if(datefull.compareTo(datenew) > 0)
            {
                angle1 = 180.0;
                dp1 = "New moon";
                dp2 = "Full moon";
                date1 = formatter1.format(datefull.getTime());
                date2 = formatter1.format(datenew.getTime());
                time1 = formatter2.format(datefull.getTime());
                time2 = formatter2.format(datenew.getTime());
            }
            else{
                angle2 = 180.0;
                dp1 = "Full moon";
                dp2 = "New moon";
                date1 = formatter1.format(datenew.getTime());
                date2 = formatter1.format(datefull.getTime());
                time1 = formatter2.format(datenew.getTime());
                time2 = formatter2.format(datefull.getTime());
            }

            ((TextView) ((Activity) ctx).findViewById(R.id.tvMoonDate1)).setText(date2);
            ((TextView) ((Activity) ctx).findViewById(R.id.tvMoonTime1)).setText(time2);
            ((ImageView) ((Activity) ctx).findViewById(R.id.ivMoonPhase1)).setImageDrawable(ctx.getResources().getDrawable(GetMoonDrawable(angle2)));
            ((TextView) ((Activity) ctx).findViewById(R.id.tvMoonPahase1)).setText(dp1);

            ((TextView) ((Activity) ctx).findViewById(R.id.tvMoonDate2)).setText(date1);
            ((TextView) ((Activity) ctx).findViewById(R.id.tvMoonTime2)).setText(time1);
            ((ImageView) ((Activity) ctx).findViewById(R.id.ivMoonPhase2)).setImageDrawable(ctx.getResources().getDrawable(GetMoonDrawable(angle1)));
            ((TextView) ((Activity) ctx).findViewById(R.id.tvMoonPahase2)).setText(dp2);
        }
    };

    private void ShowMoonPhase() {
        // The rows stay hidden until ShowFullMoon reveals them, and tvMoonLoading shows in the
        // meantime.
        findViewById(R.id.llMoon1).setVisibility(View.GONE);
        findViewById(R.id.llMoon2).setVisibility(View.GONE);

        cal = Calendar.getInstance();

        // The key becomes the phase text and the value becomes the angle used for the picture and
        // for the event estimates.
        Map.Entry<String, Double> moon = WeatherHelper.GetMoonVisible(cal);

        String phase = moon.getKey();
        angle = moon.getValue();

        ((TextView) findViewById(R.id.tvMoonPahase)).setText(phase);
        ((ImageView) findViewById(R.id.ivMoonPhase)).setImageDrawable(getResources().getDrawable(GetMoonDrawable(angle)));

        // These patterns follow the user's locale and the 12- or 24-hour setting; the casts expect
        // SimpleDateFormat instances to be returned.
        final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getLongDateFormat(this);
        final SimpleDateFormat stf = (SimpleDateFormat) DateFormat.getTimeFormat(this);
        final String localizePattern = sdf.toPattern();
        final String localizeTimePattern = stf.toPattern();

        formatter1 = new SimpleDateFormat(localizePattern);
        formatter2 = new SimpleDateFormat(localizeTimePattern);
        String date = formatter1.format(cal.getTime());
        String time = formatter2.format(cal.getTime());
        ((TextView) findViewById(R.id.tvMoonDate)).setText(date);
        ((TextView) findViewById(R.id.tvMoonTime)).setText(time);

        Thread t = new Thread() {

            @Override
            public void run() {
                // Works on a clone so that cal, which the UI thread just formatted, is never
                // shifted.
                Calendar tc = (Calendar) cal.clone();
                int min = 0;

                // Skips ahead by the angle still to travel to the next full moon, over a 27-day
                // cycle of 38880 minutes. For angle 90 that is (180-90)/360*38880 = 9720 minutes.
                // For angle 270 it is (540-270)/360*38880 = 29160 minutes, because the next full
                // moon sits at 540.
                if(angle > 180.0)
                {
                    min = (int) Math.floor((540.0 - angle) / 360.0 * 27.0 * 24.0 * 60.0);
                }
                else{
                    min = (int) Math.floor((180.0 - angle) / 360.0 * 27.0 * 24.0 * 60.0);
                }

                // An offset of two hours or less is not added, so the search starts from the
                // current time.
                if(min > 120)
                    tc.add(Calendar.MINUTE, min);

                datefull =  MoonPhaseFinder.findFullMoonFollowing(tc);

                tc = (Calendar) cal.clone();
                // The next new moon always sits at 360, so one formula serves every angle: angle
                // 90 gives 270/360*38880 = 29160 minutes.
                min = (int) Math.floor((360.0 - angle) / 360.0 * 27.0 * 24.0 * 60.0);

                if(min > 120)
                    tc.add(Calendar.MINUTE, min);

                datenew = MoonPhaseFinder.findNewMoonFollowing(tc);

                // Hands the results to the UI thread; views are only updated there.
                mHandler.post(ShowFullMoon);
            }
        };
        // The loading text is made visible before the thread starts, and ShowFullMoon hides it
        // again.
        findViewById(R.id.tvMoonLoading).setVisibility(View.VISIBLE);
        t.start();
    }

    /**
     * Maps a phase angle in degrees to a picture by bands. 100 falls in [95,105) and gives
     * moon100. Exactly 95 still gives moon90, because that band's bound is inclusive. Anything
     * under 5, including negative values, or from 350 up gives moon0.
     */
    public static int GetMoonDrawable(double phase)
    {
        if(phase < 5.0)
            return R.drawable.moon0;
        else if(phase < 20.0)
            return R.drawable.moon15;
        else if(phase < 35.0)
            return R.drawable.moon30;
        else if(phase < 50.0)
            return R.drawable.moon45;
        else if(phase < 65.0)
            return R.drawable.moon60;
        else if(phase < 85.0)
            return R.drawable.moon80;
        else if(phase <= 95.0)
            return R.drawable.moon90;
        else if(phase < 105.0)
            return R.drawable.moon100;
        else if(phase < 115.0)
            return R.drawable.moon110;
        else if(phase < 125.0)
            return R.drawable.moon120;
        else if(phase < 140.0)
            return R.drawable.moon135;
        else if(phase < 170.0)
            return R.drawable.moon165;
        else if(phase < 175.0)
            return R.drawable.moon170;
        else if(phase < 190.0)
            return R.drawable.moon180;
        else if(phase < 210.0)
            return R.drawable.moon205;
        else if(phase < 225.0)
            return R.drawable.moon220;
        else if(phase < 240.0)
            return R.drawable.moon235;
        else if(phase < 255.0)
            return R.drawable.moon250;
        else if(phase < 265.0)
            return R.drawable.moon260;
        else if(phase < 275.0)
            return R.drawable.moon270;
        else if(phase < 290.0)
            return R.drawable.moon285;
        else if(phase < 305.0)
            return R.drawable.moon300;
        else if(phase < 320.0)
            return R.drawable.moon315;
        else if(phase < 335.0)
            return R.drawable.moon330;
        else if(phase < 350.0)
            return R.drawable.moon345;
        else
            return R.drawable.moon0;
    }

}
