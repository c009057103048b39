/*
 * Runs a screensaver dream that shows the clock, date, current temperature and battery level over
 * a dimmed full-screen layout. onAttachedToWindow builds the views and loads the weather service.
 * onDreamingStarted then starts four self-repeating chains. In each chain, a runnable does its
 * work on the handler and then calls SleepThread, which sleeps on a new background thread and
 * posts the runnable back. The chains stop once onDreamingStopped clears dreamon. One chain fades
 * the date/time panel out every minute, moves the layout to a random offset while it is invisible,
 * and fades it back in; weather results arrive through onEventSend.
 */
package com.telnovel.weather.Business;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnovel.weather.DataClasses.OpenWeather.OpenWeatherActual;
import com.telnovel.weather.Helpers.WeatherHelper;
import com.telnovel.weather.R;
import com.telnovel.weather.Services.WeatherForecastService;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class MyDream extends DreamService implements OnEventListener {
    /**
     * Reads the opacity preference as a percentage string, and any parse failure falls back to 50.
     * The chains start here rather than on attach because each one returns at once while dreamon
     * is false.
     */
    @Override
    public void onDreamingStarted() {
        dreamon = true;

        ComputeNewStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int userden = 0;
        try{
            userden = Integer.parseInt(prefs.getString("pref_daydream", "50"));
        } catch (Exception e) {
            Log.e("E", e.getMessage() + "");
            userden = 50;
        }
        // maxAlpha is the panel opacity and alphastep is one twentieth of it, so each fade takes
        // 20 steps. For example, a setting of 50 gives maxAlpha 0.5 and alphastep 0.025, and at 50
        // ms per step a fade lasts about one second.
        maxAlpha = userden / 100f;
        alphastep = maxAlpha / 20f;
        llDateTime.setAlpha(maxAlpha);
        llBattery.setAlpha(maxAlpha);

        rlMainView.setPadding(startx, starty, 0, 0);
        // Method 2 starts the move cycle, and its first fade begins after one minute.
        SleepThread(2);
        // Posting runs each chain's first update promptly instead of waiting out its sleep
        // interval.
        mHandler.post(Runtimer);
        mHandler.post(Runweather);
        mHandler.post(Runbattery);
        isCelsius = prefs.getString("pref_temperature", "0").equals("0");
    }

    /**
     * Picks a random left and top padding so the whole main view stays on screen, using 0 on an
     * axis where the view already fills the display. For example, a 1080 px wide display and an
     * 800 px wide view give startx in 0..279; callers apply the result through setPadding.
     */
    private void ComputeNewStart() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        Random r = new Random();
        if(rlMainView.getWidth() >= size.x){
            startx = 0;
        } else{
            startx = r.nextInt(size.x - rlMainView.getWidth());
        }
        if (rlMainView.getHeight() >= size.y){
            starty = 0;
        } else {
            starty = r.nextInt(size.y - rlMainView.getHeight());
        }
    }

    /**
     * Only clears the flag. Pending sleeps still finish, but each runnable they post returns
     * without rescheduling, which ends its chain.
     */
    @Override
    public void onDreamingStopped() {
        dreamon = false;
    }

    LinearLayout llDateTime;
    LinearLayout llBattery;
    RelativeLayout rlMainView;
    Context ctx;

    Thread timer = null;
    final Handler mHandler = new Handler();

    TextView tvTime, tvDate, tvTemperature, tvBatteryPercent;
    ImageView ivBatteryImage;

    Format formatter1, formatter2, formatter3;

    WeatherForecastService task;

    /**
     * Read by every chain runnable; false stops rescheduling.
     */
    boolean dreamon = false;
    int startx = 0;
    int starty = 0;

    /**
     * Upper opacity for the fade-in, replaced from preferences when dreaming starts.
     */
    float maxAlpha = 0.5f;

    String city = "";
    private boolean isCelsius = true;

    /**
     * Builds the layout and helpers once the window exists; fullscreen and non-interactive mode
     * are set before setContentView.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        setInteractive(false);
        setFullscreen(true);
        setContentView(R.layout.dream);

        java.text.DateFormat df = android.text.format.DateFormat.getLongDateFormat(this);
        java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);

        // The locale's long date and time patterns are reused so the clock follows the user's
        // format, with the weekday name put in front of the date.
        String sdf = ((SimpleDateFormat)df).toPattern();
        String stf = ((SimpleDateFormat)tf).toPattern();

        formatter1 = new SimpleDateFormat("EEEE " + sdf);
        formatter2 = new SimpleDateFormat(stf);

        tvTime = (TextView) findViewById(R.id.tvTime);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvTemperature = (TextView) findViewById(R.id.tvTemperature);
        llDateTime = (LinearLayout) findViewById(R.id.llDateTime);
        rlMainView = (RelativeLayout) findViewById(R.id.rlMainView);

        tvBatteryPercent = (TextView) findViewById(R.id.tvBatteryPercent);
        ivBatteryImage = (ImageView) findViewById(R.id.ivBatteryImage);
        llBattery = (LinearLayout) findViewById(R.id.llBattery);

        startx = 0;
        starty = 0;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Text sizes scale from the shorter screen side so they fit in either orientation; for
        // example, 1080x1920 gives a 54 px date, a 360 px time and a 216 px temperature.
        int usersize = size.x > size.y ? size.y : size.x;

        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, usersize / 20f);
        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, usersize / 3f);
        tvTemperature.setTextSize(TypedValue.COMPLEX_UNIT_PX, usersize / 5f);

        ctx = this;

        task = WeatherForecastService.Load(ctx, null);
        // Registering as eventsender sends weather results to onEventSend.
        task.eventsender = this;

        // Only the first configured city is shown.
        city = WeatherHelper.GetCities(this).get(0);
    }

    /**
     * Sleeps on a new background thread, then posts the chosen runnable. Code 0 is the clock every
     * 5 seconds, 1 the weather every 10 minutes, 2 the fade-and-move cycle after 1 minute, and 3
     * the battery every minute; unknown codes do nothing.
     */
    private void SleepThread(final int method) {
        switch (method){
            case 0:
                new Thread() {
                    public void run() {
                        try {
                            sleep(5 * 1000);
                            mHandler.post(Runtimer);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                break;
            case 1:
                new Thread() {
                    public void run() {
                        try {
                            sleep(10 * 60 * 1000);
                            mHandler.post(Runweather);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                break;
            case 2:
                new Thread() {
                    public void run() {
                        try {
                            sleep(1 * 60 * 1000);
                            // fade out, move to a new position, then fade back in
                            while(llDateTime.getAlpha() > 0)
                            {
                                // LowerAlpha runs on the handler, so this loop keeps posting steps
                                // until the panel reaches 0; the last step also moves the layout.
                                mHandler.post(LowerAlpha);
                                sleep(alphatimestep);
                            }
                            while(llDateTime.getAlpha() < maxAlpha)
                            {
                                // Fades back in only to maxAlpha, not to full opacity.
                                mHandler.post(RaiseAlpha);
                                sleep(alphatimestep);
                            }
                            // Runalpha restarts this cycle, so the panel moves about once a minute
                            // plus the fade time.
                            mHandler.post(Runalpha);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                break;
            case 3:
                new Thread() {
                    public void run() {
                        try {
                            sleep(1 * 60 * 1000);
                            mHandler.post(Runbattery);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                break;
        }
    }


    /**
     * Refreshes the date and time text, then schedules itself again in 5 seconds; the text update
     * is skipped while tvDate is unset.
     */
    Runnable Runtimer = new Runnable() {

        @Override
        public void run() {

            if(!dreamon) return;
            String DateToStr = formatter1.format(new Date());
            String TimeToStr = formatter2.format(new Date());

            if (tvDate != null) {
                tvDate.setText(DateToStr);
                tvTime.setText(TimeToStr);
            }
            SleepThread(0);
        }
    };

    /**
     * Asks the service to update the city, and the result comes back through onEventSend. An
     * exception is only logged, so the 10-minute chain keeps going.
     */
    Runnable Runweather = new Runnable(){
        @Override
        public void run() {
            if(!dreamon) return;
            try{
                task.UpdateCity(city, true, false, false, true);
            } catch (Exception e) {
                Log.e("E", "E", e);
            }
            SleepThread(1);
        }
    };

    /**
     * Restarts the move cycle only while still dreaming.
     */
    Runnable Runalpha = new Runnable(){
        @Override
        public void run() {
            if(!dreamon) return;
            SleepThread(2);
        }
    };

    Runnable Runbattery = new Runnable(){
        @Override
        public void run() {
            if (!dreamon) return;

            int status = 0;

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver returns the sticky battery-changed intent without
            // subscribing to later changes.
            Intent batteryStatus = ctx.registerReceiver(null, ifilter);
            status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            if(status == BatteryManager.BATTERY_STATUS_CHARGING){
                ivBatteryImage.setImageResource(R.drawable.ic_battery_charging_full_white_24dp);
            } else{
                ivBatteryImage.setImageResource(R.drawable.ic_battery_full_white_24dp);
            }

            if(status == BatteryManager.BATTERY_STATUS_FULL){
                tvBatteryPercent.setText("100%");
            } else {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // The float division keeps the fraction before scaling; for example, level 45 of
                // scale 100 gives 45%.
                int batteryLevel = (int) (((float) level / scale) * 100.0f);
                tvBatteryPercent.setText(Integer.toString(batteryLevel) + "%");
            }

            SleepThread(3);
        }
    };

    /**
     * Default only; onDreamingStarted replaces it with maxAlpha / 20.
     */
    private float alphastep = 0.05f;
    /**
     * Delay in milliseconds between fade steps.
     */
    private int alphatimestep = 50;

    /**
     * One fade-out step, clamped at 0 so the loop ends; for example, alpha 0.02 with step 0.025
     * becomes 0. At exactly 0 the view is moved while invisible, and a failure there is only
     * logged so the fade-in still runs.
     */
    Runnable LowerAlpha = new Runnable(){
        @Override
        public void run() {
            float newalpha = llDateTime.getAlpha();
            newalpha = newalpha >= alphastep ? newalpha - alphastep : 0f;
            llDateTime.setAlpha(newalpha);
            if(newalpha == 0f){
                try{
                    ComputeNewStart();
                    rlMainView.setPadding(startx, starty, 0, 0);
                } catch (Exception e) {
                    Log.e("E", "" + e.getMessage());
                }
            }
        }
    };
    /**
     * One fade-in step; the loop in SleepThread keeps the limit of maxAlpha by posting no more
     * steps once the target is reached.
     */
    Runnable RaiseAlpha = new Runnable(){
        @Override
        public void run() {
            float newalpha = llDateTime.getAlpha();
            if(newalpha < 1f) { newalpha += alphastep; }
            if(llDateTime != null) { llDateTime.setAlpha(newalpha); }
        }
    };

    /**
     * 'error' blanks the temperature, an empty string means fresh data is cached for the city, and
     * any other result is ignored. If the data or its main block is missing, the last shown value
     * stays.
     */
    @Override
    public void onEventSend(String result) {
        if (result.equals("error")) {
            tvTemperature.setText("");
            return;
        }
        if (result.equals("")) {
            OpenWeatherActual weather = task.GetActualForCity(city);
            if(weather == null || weather.main == null) {
                return;
            }
            tvTemperature.setText(WeatherHelper.FormatTemp(weather.main.temp, isCelsius, true));
        }
    }
}
