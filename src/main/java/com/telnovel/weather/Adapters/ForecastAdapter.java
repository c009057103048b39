/*
 * Builds one forecast row for each OpenWeatherListItem in a ListView. The constructors read the
 * temperature and wind-speed unit preferences once. getView reuses a recycled view when one is
 * given and fills it through WeatherHelper: temperatures, humidity, wind, clouds, pressure,
 * description and icon. It then works out a moon-phase label and image from the item's date, and
 * formats the date, weekday and time with the device's date and time patterns. The public mode
 * field picks between two row variants.
 */
package com.telnovel.weather.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

public class ForecastAdapter extends ArrayAdapter<OpenWeatherListItem>
{
    /**
     * 0 shows the minimum temperature and hides the time; any other value hides the minimum and
     * shows the time. It is read on each getView, so a change applies to rows bound afterwards.
     */
    public int mode = 0;
    private boolean isCelsius = true;
    private boolean windSpeedMS = true;
    Context ctx;

    public ForecastAdapter(Context context) {
        super(context, 0);
        ctx = context;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored "0", or no stored value (the default is "0"), means Celsius and metres per
        // second; any other string selects the other unit.
        isCelsius = prefs.getString("pref_temperature", "0").equals("0");
        windSpeedMS = prefs.getString("pref_wind_speed", "0").equals("0");
    }

    public ForecastAdapter(Context context, int resource, List<OpenWeatherListItem> objects)
    {
        super(context, resource, objects);
        ctx = context;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        isCelsius = prefs.getString("pref_temperature", "0").equals("0");
        windSpeedMS = prefs.getString("pref_wind_speed", "0").equals("0");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Rows come from the adapter's own list: the one given to the constructor, or the items
        // added later.
        OpenWeatherListItem item = getItem(position);

        View v = convertView;
        // Inflates only when no recycled view is given; inflating with a null parent means the
        // root layout params from the XML are not applied.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.forecast_listitem, null);
        }

        // A null item returns the view unchanged, so a recycled view keeps the previous row's
        // values.
        if(item != null){
            TextView temp = (TextView) v.findViewById(R.id.tvTemp);
            temp.setText(WeatherHelper.FormatTemp(item.Day(), isCelsius, false));

            TextView temp_min = (TextView) v.findViewById(R.id.tvTemperatureMin);
            TextView temp_min_text = (TextView) v.findViewById(R.id.tvTemperatureMinTitle);
            if(mode == 0) {
                temp_min.setVisibility(View.VISIBLE);
                temp_min_text.setVisibility(View.VISIBLE);
                temp_min.setText(WeatherHelper.FormatTemp(item.Min(), isCelsius, false));
            }
            else {
                // INVISIBLE, unlike the GONE used for the time below, keeps the space these views
                // take in the row.
                temp_min.setVisibility(View.INVISIBLE);
                temp_min_text.setVisibility(View.INVISIBLE);
            }



            // A humidity of zero or less shows "-"; otherwise it is rounded, e.g. 72.6 gives
            // "73%".
            if(item.Humidity() > 0)
                ((TextView) v.findViewById(R.id.tvHumidity)).setText(Integer.toString(Math.round(item.Humidity())) + "%");
            else
                ((TextView) v.findViewById(R.id.tvHumidity)).setText("-");

            // A wind speed of zero or less shows "-" instead of a formatted value.
            if(item.Speed() > 0)
                ((TextView) v.findViewById(R.id.tvWindSpeed)).setText(WeatherHelper.FormatWindSpeed(item.Speed(), windSpeedMS));
            else
                ((TextView) v.findViewById(R.id.tvWindSpeed)).setText("-");

            ((TextView) v.findViewById(R.id.tvClouds)).setText(Integer.toString(Math.round(item.Clouds())) + "%");
            ((TextView) v.findViewById(R.id.tvPressure)).setText(Integer.toString(Math.round(item.Pressure())) + " hPa");

            ((TextView) v.findViewById(R.id.tvDescrription)).setText(item.Description());
            ((ImageView) v.findViewById(R.id.ivImage)).setImageResource(item.Icon());

            // The Calendar uses the default time zone, so the date, weekday and moon phase follow
            // the device's zone.
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(item.Date());

            //Moon
            // The key is the label to show. The value selects the moon drawable.
            Map.Entry<String, Double> moon = WeatherHelper.GetMoonVisible(dateCal);

            TextView tvMoon = (TextView) v.findViewById(R.id.tvMoonPhase);
            tvMoon.setText(moon.getKey());
            Drawable bm = ctx.getResources().getDrawable(WeatherHelper.GetMoonDrawable(moon.getValue()));
            ((ImageView) v.findViewById(R.id.ivMoonPhase)).setImageDrawable(bm);

            //Date
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(ctx);
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(ctx);
            // The patterns come from the device's date and time settings and are rebuilt as
            // SimpleDateFormat with the default locale.
            String dateInstructions = ((SimpleDateFormat)dateFormat).toPattern();
            String timeInstructions = ((SimpleDateFormat) timeFormat).toPattern();
            Format formatterDate = new SimpleDateFormat(dateInstructions);
            Format formatterTime = new SimpleDateFormat(timeInstructions);
            String date = formatterDate.format(dateCal.getTime());
            String time = formatterTime.format(dateCal.getTime());
            ((TextView) v.findViewById(R.id.tvDate)).setText(date);

            //WeekDay
            DateFormatSymbols dfs = new DateFormatSymbols();
            // getWeekdays is indexed by the Calendar constants 1 (SUNDAY) to 7 and leaves index 0
            // empty, so DAY_OF_WEEK can be used as the index directly.
            String day = dfs.getWeekdays()[dateCal.get(Calendar.DAY_OF_WEEK)];
            ((TextView) v.findViewById(R.id.tvDay)).setText(day);

            TextView tvTime = (TextView) v.findViewById(R.id.tvTime);
            if(mode == 0) {
                // Mode 0 uses GONE, so the time takes no space in the row.
                tvTime.setVisibility(View.GONE);
            }
            else {
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(time);
            }
        }

        return v;
    }
}
