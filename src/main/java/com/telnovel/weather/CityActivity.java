package com.telnovel.weather;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telnovel.weather.Adapters.CityItemAdapter;
import com.telnovel.weather.Helpers.WeatherHelper;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

/**
 * Saved cities: add a city by name, drag to reorder, delete after confirming. The list is kept in
 * the default SharedPreferences under PREF_CITIES as one ';'-joined string.
 */
public class CityActivity extends AppCompatActivity {

    public static final String PREF_CITIES = "pref_cities";
    /**
     * The entry that stands for "where I am"; WeatherForecastService locates it.
     */
    public static final String CURRENT_LOCATION = "Current location";

    DragListView dragListView;
    CityItemAdapter adapter;
    ArrayList<String> cities;
    EditText etCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etCity = (EditText) findViewById(R.id.etCity);
        dragListView = (DragListView) findViewById(R.id.dragListView);
        dragListView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter works on this same list, so every change to it shows in the rows.
        cities = WeatherHelper.GetCities(this);
        adapter = new CityItemAdapter(cities, R.layout.city_item, R.id.ivDrag, false);
        adapter.setCurrentCityEventListener(new CityItemAdapter.OnCurrentCityEventListener() {
            @Override
            public void onRemoveCurrentLocationEvent() {
                cities.remove(CURRENT_LOCATION);
                WeatherHelper.SaveCities(cities, CityActivity.this);
            }
        });
        dragListView.setAdapter(adapter, true);
        dragListView.setCanDragHorizontally(false);

        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                if (fromPosition != toPosition) {
                    WeatherHelper.SaveCities(cities, CityActivity.this);
                }
            }
        });

        ((Button) findViewById(R.id.btnAdd)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String city = etCity.getText().toString().trim();
                // The adapter expects each city once, so a listed name is not added again.
                if (TextUtils.isEmpty(city) || cities.contains(city)) return;
                adapter.addItem(cities.size(), city);
                WeatherHelper.SaveCities(cities, CityActivity.this);
                etCity.setText("");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
