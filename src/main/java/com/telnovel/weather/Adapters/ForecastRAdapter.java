/*
 * Binds OpenWeatherListItem rows to a RecyclerView using the forecast_listitem layout. Each
 * ForecastViewHolder looks up all of its views once, and onBindViewHolder fills them with the same
 * rules as the ListView adapter: unit preferences read in the constructor, "-" for humidity or
 * wind of zero or less, and the mode field choosing between showing the minimum temperature or the
 * time. The item list is kept by reference and read each time a row is bound or counted.
 */
package com.telnovel.weather.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnovel.weather.DataClasses.OpenWeather.OpenWeatherListItem;
import com.telnovel.weather.Helpers.WeatherHelper;
import com.telnovel.weather.R;

import java.text.DateFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ForecastRAdapter extends RecyclerView.Adapter<ForecastRAdapter.ForecastViewHolder>
{
    public int mode = 0;
    /**
     * Set once in the constructor from preferences, where "0" or an unset value means Celsius and
     * metres per second.
     */
    private boolean isCelsius = true, windSpeedMS = true;
    Context ctx;
    /**
     * The caller's list is stored as given, not copied, so later changes to it show up in
     * getItemCount and binding; RecyclerView must still be notified of them.
     */
    private List<OpenWeatherListItem> items;

    public static class ForecastViewHolder extends RecyclerView.ViewHolder
    {
        protected ImageView ivImage, ivMoonPhase;
        protected TextView tvTemp, tvTemperatureMin, tvTemperatureMinTitle, tvHumidity, tvWindSpeed, tvClouds, tvPressure, tvDescrription, tvMoonPhase, tvDate, tvTime, tvDay;

        /**
         * All views are looked up once here, so binding only sets values and does not search the
         * layout again.
         */
        public ForecastViewHolder(View v) {
            super(v);
            ivImage = (ImageView)v.findViewById(R.id.ivImage);
            ivMoonPhase = (ImageView)v.findViewById(R.id.ivMoonPhase);
            tvTemp = (TextView)v.findViewById(R.id.tvTemp);
            tvTemperatureMin = (TextView)v.findViewById(R.id.tvTemperatureMin);
            tvTemperatureMinTitle = (TextView)v.findViewById(R.id.tvTemperatureMinTitle);
            tvHumidity = (TextView)v.findViewById(R.id.tvHumidity);
            tvWindSpeed = (TextView)v.findViewById(R.id.tvWindSpeed);
            tvClouds = (TextView)v.findViewById(R.id.tvClouds);
            tvPressure = (TextView)v.findViewById(R.id.tvPressure);
            tvDescrription = (TextView)v.findViewById(R.id.tvDescrription);
            tvMoonPhase = (TextView)v.findViewById(R.id.tvMoonPhase);
            tvDate = (TextView)v.findViewById(R.id.tvDate);
            tvTime = (TextView)v.findViewById(R.id.tvTime);
            tvDay = (TextView)v.findViewById(R.id.tvDay);
        }
    }

    public ForecastRAdapter(Context context, List<OpenWeatherListItem> objects)
    {
        ctx = context;
        items = objects;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        isCelsius = prefs.getString("pref_temperature", "0").equals("0");
        windSpeedMS = prefs.getString("pref_wind_speed", "0").equals("0");
    }

    @Override
    public ForecastRAdapter.ForecastViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.forecast_listitem, parent, false);
        ForecastRAdapter.ForecastViewHolder viewHolder = new ForecastRAdapter.ForecastViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ForecastViewHolder v, int position)
    {
        OpenWeatherListItem item = items.get(position);

        // A null item leaves the holder's views as they were, showing whatever row it held before.
        if(item != null){
            v.tvTemp.setText(WeatherHelper.FormatTemp(item.Day(), isCelsius, false));



            // Mode 0 shows the minimum temperature; any other value hides it with INVISIBLE, which
            // keeps its space.
            if(mode == 0) {
                v.tvTemperatureMin.setVisibility(View.VISIBLE);
                v.tvTemperatureMinTitle.setVisibility(View.VISIBLE);
                v.tvTemperatureMin.setText(WeatherHelper.FormatTemp(item.Min(), isCelsius, false));
            }
            else {
                v.tvTemperatureMin.setVisibility(View.INVISIBLE);
                v.tvTemperatureMinTitle.setVisibility(View.INVISIBLE);
            }



            // Humidity of zero or less shows "-"; e.g. 64.4 rounds to "64%".
            if(item.Humidity() > 0)
                v.tvHumidity.setText(Integer.toString(Math.round(item.Humidity())) + "%");
            else
                v.tvHumidity.setText("-");

            if(item.Speed() > 0)
                v.tvWindSpeed.setText(WeatherHelper.FormatWindSpeed(item.Speed(), windSpeedMS));
            else
                v.tvWindSpeed.setText("-");

            v.tvClouds.setText(Integer.toString(Math.round(item.Clouds())) + "%");
            v.tvPressure.setText(Integer.toString(Math.round(item.Pressure())) + " hPa");

            v.tvDescrription.setText(item.Description());
            v.ivImage.setImageResource(item.Icon());

            Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(item.Date());

            //Moon
            Map.Entry<String, Double> moon = WeatherHelper.GetMoonVisible(dateCal);

            v.tvMoonPhase.setText(moon.getKey());
            BitmapFactory.Options o = new BitmapFactory.Options();
            // inScaled false decodes the moon image at its stored pixel size, with no density
            // scaling.
            o.inScaled = false;
            Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), WeatherHelper.GetMoonDrawable(moon.getValue()), o);
            v.ivMoonPhase.setImageBitmap(bm);

            //Date
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(ctx);
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(ctx);
            // Takes the device's long date and time patterns in localized form and builds
            // formatters from them with the default locale.
            String dateInstructions = ((SimpleDateFormat)dateFormat).toLocalizedPattern();
            String timeInstructions = ((SimpleDateFormat) timeFormat).toLocalizedPattern();
            Format formatterDate = new SimpleDateFormat(dateInstructions);
            Format formatterTime = new SimpleDateFormat(timeInstructions);
            String date = formatterDate.format(dateCal.getTime());
            String time = formatterTime.format(dateCal.getTime());
            v.tvDate.setText(date);

            //WeekDay
            DateFormatSymbols dfs = new DateFormatSymbols();
            // Calendar's DAY_OF_WEEK runs from 1 (SUNDAY) to 7, matching the indexes of
            // getWeekdays, whose index 0 is empty.
            String day = dfs.getWeekdays()[dateCal.get(Calendar.DAY_OF_WEEK)];
            v.tvDay.setText(day);


            // Mode 0 hides the time with GONE; other modes show the formatted time.
            if(mode == 0) {
                v.tvTime.setVisibility(View.GONE);
            }
            else {
                v.tvTime.setVisibility(View.VISIBLE);
                v.tvTime.setText(time);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reads the shared list's current size each time it is called.
        return items.size();
    }


}
