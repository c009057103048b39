/*
 * Configuration screen for a home-screen widget: the user picks one saved city and a background
 * color for the widget whose id came in the launching intent. onCreate shows the city list from
 * WeatherHelper.GetCities, preselects the saved choice and reads the saved color; Finish stores
 * both in the default SharedPreferences under keys ending in the widget id, returns RESULT_OK and
 * broadcasts an update to the class from GetClass. The list click, the Select button and the color
 * dialog share the cityIndex and color fields until Finish writes them.
 */
package com.telnovel.weather;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rarepebble.colorpicker.ColorPickerView;
import com.telnovel.weather.Helpers.WeatherHelper;

import java.util.List;

public class WidgetConfigurationActivity extends AppCompatActivity {

    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Position in the city list, or -1 while nothing is chosen.
     */
    int cityIndex = -1;

    Button btnSelect;
    ListView lvList;
    ArrayAdapter<String> adapter;
    int color;
    /**
     * ARGB black with alpha 0x96, so the default background is partly transparent.
     */
    public static int DEFAULT_COLOR = 0x96000000;

    /**
     * Widget class that receives the update broadcast; a subclass can return another one.
     */
    public Class GetClass(){
        return WidgetActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving by Back or the early finish below reports a cancel to the
        // widget host.
        setResult(RESULT_CANCELED);
        List<String> list = WeatherHelper.GetCities(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a widget id there is nothing to configure, so the activity closes.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        setContentView(R.layout.activity_widget_configuration);

        lvList = (ListView) findViewById(R.id.lvList);
        btnSelect = (Button) findViewById(R.id.btnSelect);
        RelativeLayout rlColor = (RelativeLayout) findViewById(R.id.rlColor);

        lvList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, list);
        lvList.setAdapter(adapter);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Keys end in the widget id, so each placed widget keeps its own city and color.
        cityIndex = prefs.getInt("WidgetCity" + mAppWidgetId, -1);

        // A saved index outside the current list is dropped. With exactly one city, it is
        // preselected; otherwise the user must pick one.
        if (cityIndex < 0 || cityIndex >= list.size()) {
            cityIndex = -1;

            if (list.size() == 1) {
                cityIndex = 0;
                lvList.setItemChecked(cityIndex, true);
            }
        } else {
            lvList.setItemChecked(cityIndex, true);
        }

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only records the position; nothing is saved until Select is pressed.
                cityIndex = i;
            }
        });

        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no city chosen a toast is shown and the screen stays open.
                if (cityIndex >= 0) {
                    Finish(cityIndex);
                } else {
                    Toast.makeText(view.getContext(), "Select city", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Previously saved color for this widget, or DEFAULT_COLOR on first setup.
        color = prefs.getInt("WidgetCityBgColor" + mAppWidgetId, DEFAULT_COLOR);

        TextView v = (TextView) findViewById(R.id.imageView);
        v.setBackgroundColor(color);

        rlColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ColorPickerView colorPickerView = new ColorPickerView(WidgetConfigurationActivity.this);
                // The picker starts at the current color; OK replaces it and repaints the preview,
                // while leaving the dialog any other way keeps color unchanged.
                colorPickerView.setColor(color);

                new AlertDialog.Builder(WidgetConfigurationActivity.this, R.style.MyAlertDialogStyle)
                        .setTitle(null)
                        .setView(colorPickerView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                color = colorPickerView.getColor();
                                ((TextView) findViewById(R.id.imageView)).setBackgroundColor(color);
                                Log.e("E color", Integer.toString(color));
                            }
                        })
                        .show();

            }
        });
    }

    /**
     * Saves an index into the GetCities list, not the city name, together with the color; apply
     * writes in the background.
     */
    private void Finish(int cityIndex) {
        final Context context = WidgetConfigurationActivity.this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putInt("WidgetCity" + mAppWidgetId, cityIndex);
        edit.putInt("WidgetCityBgColor" + mAppWidgetId, color);
        edit.apply();

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // The host reads the widget id from this result.
        setResult(RESULT_OK, resultValue);

        // An explicit ACTION_APPWIDGET_UPDATE to GetClass() carrying only this id makes the
        // provider handle an update for just this widget with the new settings.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null,
                context, GetClass());
        int[] ids = {mAppWidgetId};
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        finish();
    }

}
