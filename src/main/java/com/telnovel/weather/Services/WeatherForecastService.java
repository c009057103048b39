/*
 * Fetches current weather and a daily forecast from the OpenWeatherMap API and caches them per
 * city in two maps, which Gson serialises into one default SharedPreferences entry. UpdateCity
 * checks the age of the cache to decide whether to download. For the current-location entry it
 * first checks the location providers, then requests one fused location fix with a 30-second
 * timeout and reverse-geocodes it. Data then moves through LoadWeather (optionally on a worker
 * thread), LoadWeatherFromUrl, Save and UpdateNotifiction. The listener gets "loading" when a
 * non-empty city starts, then an empty message, with error holding "nointernet", "nogps", "error"
 * or "". Gson leaves the transient fields out of the stored JSON.
 */
package com.telnovel.weather.Services;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.telnovel.weather.Business.OnEventListener;
import com.telnovel.weather.CityActivity;
import com.telnovel.weather.DataClasses.OpenWeather.OpenWeatherActual;
import com.telnovel.weather.DataClasses.OpenWeather.OpenWeatherForecast;
import com.telnovel.weather.DataClasses.OpenWeather.OpenWeatherListItem;
import com.telnovel.weather.DataClasses.OpenWeather.OpenWeatherWeather;
import com.telnovel.weather.Helpers.GeocoderHelper;
import com.telnovel.weather.Helpers.WeatherHelper;
import com.telnovel.weather.MainActivity;
import com.telnovel.weather.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class WeatherForecastService implements LocationListener {

   /**
    * Receives the progress messages from SendEvent, and also gates the posted work in the threaded
    * LoadWeather path.
    */
   public transient OnEventListener eventsender;

   private static transient String WEATHERSTRING = "WEATHERSTRING";
   private static transient int PROVIDER_OPENNWEATHER = 0;

   /**
    * Both maps are keyed by the requested city string, which is CityActivity.CURRENT_LOCATION for
    * the located entry, not by the geocoded name.
    */
   public HashMap<String, OpenWeatherForecast> list;
   public HashMap<String, OpenWeatherActual> listActual;
   public int provider = PROVIDER_OPENNWEATHER;

   /**
    * citySave is the storage key and the notification city. cityCurrent is the geocoded name, used
    * as the query when the weather is looked up for the current location.
    */
   private transient String citySave;
   private transient String cityCurrent;
   /**
    * loadActual and loadForecast choose which endpoints LoadWeatherFromUrl calls and which entries
    * Save merges into storage.
    */
   private transient boolean loadActual;
   private transient boolean loadForecast;
   private transient Handler _mHandler;
   private transient boolean runInThread;

   private transient FusedLocationProviderClient fusedLocationClient;
   private transient LocationCallback locationCallback;
   private transient boolean gps_enabled = false;
   private transient boolean network_enabled = false;
   private transient LocationManager lm = null;
   public transient String error = "";

   //tato premenna je pri dlhom ziskavani
   //polohy a uz existuje vsetko vypisat.
   private LocationListener loclistener = null;

   /**
    * Posted 30 seconds after LoadLocation starts. It runs even if a fix already arrived, in which
    * case removing the updates again changes nothing, and the listener still gets an empty event.
    */
   Runnable StopLocation = new Runnable() {
      public void run() {

         //ak sa hladala poloha a nenasla ju zrusi najdenie polohy.
         // Without the location permission no client was made: no location can be had.
         if (fusedLocationClient == null) error = "nogps";
         else fusedLocationClient.removeLocationUpdates(locationCallback);

         if (eventsender != null) {
            SendEvent("");
         }
      }
   };

   private static final String APIKEY = "YOUR_OPENWEATHERMAP_API_KEY";
   private static int NOTIFICATION_ID = 102348;

   /**
    * The no-argument constructor below is the one Gson uses in Load, which sets ctx afterwards.
    */
   public WeatherForecastService(Context ctx) {
      this.ctx = ctx;
   }

   public WeatherForecastService() {
   }

   /**
    * Returns null for an unknown city. The maps exist only after UpdateCity or Load has run.
    */
   public OpenWeatherActual GetActualForCity(String city) {
      return listActual.get(city);
   }

   public OpenWeatherForecast GetForecastForCity(String city) {
      return list.get(city);
   }

   /**
    * Returns whether a download was needed. The download itself may still finish later, on a
    * worker thread or after a location fix.
    */
   public boolean UpdateCity(String city, boolean loadActual, boolean loadForecast, boolean force, boolean runInThread) throws IOException {
      citySave = city;
      this.loadActual = loadActual;
      this.loadForecast = loadForecast;
      // Reset so that an error from an earlier call does not carry over to the event this call
      // ends with.
      error = "";
      if (TextUtils.isEmpty(city)) {
         SendEvent("");
         return false;
      } else {
         SendEvent("loading");

      }

      this.runInThread = runInThread;
      boolean loadNew = force;

      // This is the refresh interval in minutes: 30 for premium users and 120 otherwise. With a
      // lastUpdate of 10:00, a non-premium entry goes stale after 12:00.
      int aktualizuj = WeatherHelper.IsPremium(ctx) ? 30 : 60 * 2;

      if (listActual == null) listActual = new HashMap<>();
      if (listActual.containsKey(city)) {
         long od = listActual.get(city).lastUpdate;
         Date to = new Date(od + (aktualizuj * 1000 * 60));
         if (to.before(new Date())) {
            // A stale current entry forces the current-weather download even if the caller did not
            // ask for it.
            loadNew = true;
            this.loadActual = true;
         }
      } else {
         loadNew = true;
      }
      if (list == null) list = new HashMap<>();
      if (list.containsKey(city)) {
         // A forecast older than 12 hours is always refetched, whatever the user's plan.
         Date od = new Date(list.get(city).lastUpdate + (1000 * 60 * 60 * 12)); //od -> do 12 hod
         if (od.before(new Date())) {
            loadNew = true;
            this.loadForecast = true;
         }

      } else {
         loadNew = true;
      }
      // When a forecast is wanted and nothing else is stale, the forecast is also held to the
      // shorter interval. A non-premium forecast saved at 08:00 is refetched after 10:00, not at
      // 20:00.
      if (!loadNew && this.loadForecast) {
         Date to = new Date(list.get(city).lastUpdate + (aktualizuj * 1000 * 60));
         if (to.before(new Date())) {
            loadNew = true;
         }
      }
      Log.e("E", "Update city refresh: " + Boolean.toString(loadNew) + " C: " + city);

      if (loadNew) {
         boolean wasCurrentLoc = citySave.equals(CityActivity.CURRENT_LOCATION);

         // When offline, the cache is left untouched, but the method still reports that a download
         // was needed.
         if (WeatherHelper.isOnline(ctx) == false) {
            error = "nointernet";
            SendEvent("");
            return loadNew;
         }

         if (wasCurrentLoc) {

            // isProviderEnabled can throw when the provider is not permitted. In that case the
            // flag keeps its last value, false on the first call.
            if (lm == null) lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

            //exceptions will be thrown if provider is not permitted.
            try {
               gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
               Log.e("E", "" + ex.getMessage());
            }
            try {
               network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
               Log.e("E", "" + ex.getMessage());
            }

            if (gps_enabled || network_enabled) {
               LoadLocation();
            } else {
               error = "nogps";
               SendEvent("");
            }
         } else {
            // A named city is both the query and the storage key.
            LoadWeather(city, citySave, null);
         }
      } else {
         // Fresh cached data only refreshes the notification, then ends the update for the
         // listener.
         UpdateNotifiction(city, ctx, null);
         SendEvent("");
      }
      return loadNew;
   }

   /**
    * A non-null showNotification must be a Boolean, and it overrides the "pref_show_notification"
    * preference. The data is read back from storage, so this works from a static context. Only the
    * first saved city drives the ongoing notification.
    */
   public static void UpdateNotifiction(String city, Context ctx, Object showNotification) {
      SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
      boolean show = sPref.getBoolean("pref_show_notification", true);
      if (showNotification != null) {
         show = (boolean) showNotification;
      }
      ArrayList<String> c = WeatherHelper.GetCities(ctx);
      WeatherForecastService we = Load(ctx, sPref);
      OpenWeatherActual actual = we.GetActualForCity(city);
      if (c.get(0).equals(city) && actual != null && actual.main != null) {
         if (show) {

            OpenWeatherWeather weather = actual.weather.get(0);
            String cityone = "";
            boolean isCelsius = sPref.getString("pref_temperature", "0").equals("0");
            String temperature = WeatherHelper.FormatTemp(actual.main.temp, isCelsius, true);
            // The geocoded name is preferred, cut at the first comma, so "Bratislava, SK" shows as
            // "Bratislava".
            cityone = !TextUtils.isEmpty(actual.cityCurrent) ? actual.cityCurrent : city;
            if (cityone.indexOf(',') != -1)
               cityone = cityone.substring(0, cityone.indexOf(','));


            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ctx)
                            .setContentTitle(cityone).setContentText(temperature).setTicker(temperature);
            int iconRes = OpenWeatherListItem.Icon(weather.icon);
            Bitmap largeIcon = BitmapFactory.decodeResource(ctx.getResources(), iconRes);
            mBuilder
                    .setSmallIcon(R.drawable.ic_stat_icon_sun)
                    .setLargeIcon(largeIcon);

            Intent resultIntent = new Intent(ctx, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and replaces its
            // extras, so tapping the notification always opens MainActivity with its parent stack.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            mBuilder.setOngoing(true);

            NotificationManager notif = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed ID makes every call replace the same ongoing notification instead of
            // stacking new ones.
            notif.notify(NOTIFICATION_ID, mBuilder.build());
         } else {
            // Hiding happens only on this branch, which needs cached current data with a main
            // section for the first city.
            if (c.get(0).equals(city)) {
               NotificationManager notif = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
               notif.cancel(NOTIFICATION_ID);
            }
         }
      }
   }

   /**
    * In threaded mode the Handler binds to the calling thread's Looper, so the caller must be on a
    * thread that has one, such as the main thread. Without a thread, exceptions reach the caller
    * and no event is sent.
    */
   private void LoadWeather(final String city, final String citySave, final Location location) throws IOException {
      if (runInThread) {

         _mHandler = new Handler();

         Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

               try {
                  LoadWeatherFromUrl(city, location);
               } catch (Exception e) {
                  Log.e("E", "Chyba", e);
                  // The failure is reported through error, and the listener still gets the final
                  // event.
                  error = "error";
               }

               // Both the notification refresh and the event run on the Handler's thread, and only
               // when a listener is set.
               if (eventsender != null) {
                  _mHandler.post(new Runnable() {
                     @Override
                     public void run() {
                        UpdateNotifiction(citySave, ctx, null);
                        SendEvent("");
                     }
                  });
               }

            }
         });

         thread.start();
      } else {
         LoadWeatherFromUrl(city, location);
         UpdateNotifiction(citySave, ctx, null);
      }
   }

   private void LoadLocation() {

      LocationRequest mLocationRequest = new LocationRequest();
      // A 10-second interval is enough, because the first fix stops the updates.
      mLocationRequest.setInterval(10 * 1000);

      // The network provider is preferred, with balanced power. GPS-only devices get high
      // accuracy.
      if (network_enabled) {
         mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
      } else if (gps_enabled) {
         mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      } else {
         error = "nogps";
         SendEvent("");
         return;
      }

      loclistener = this;

      //aby sa sam stopol a dal ze nenasiel polohu
      //ak by trvalo najdenie polohy dlho.
      _mHandler = new Handler();
      // This timer always fires after 30 seconds and posts StopLocation on the Handler's thread.
      Thread th = new Thread() {
         public void run() {

            try {
               sleep(30 * 1000);
            } catch (InterruptedException e) {
               Log.e("E", "" + e.getMessage());
            }
            _mHandler.post(StopLocation);
         }
      };
      th.start();

      int permissionCheck = ContextCompat.checkSelfPermission(ctx,
              Manifest.permission.ACCESS_FINE_LOCATION);
      // Without fine-location permission no updates are requested, so only the timer ends the
      // attempt.
      if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
         if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
         }

         locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
               if (locationResult == null) {
                  return;
               }
               // only the first reported location is used
               for (Location location : locationResult.getLocations()) {
                  onLocationChanged(location);
                  break;
               }
            }
         };

         fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, null);
      }
   }

   /**
    * The location is turned into a city name. If geocoding gives nothing, cityCurrent stays empty
    * and LoadWeatherFromUrl queries by coordinates instead. Results are still stored under
    * citySave.
    */
   @Override
   public void onLocationChanged(Location location) {
      loclistener = null;
      mLastLocation = location;
      // Updates are removed on the first fix, so the weather is loaded only once per request.
      fusedLocationClient.removeLocationUpdates(locationCallback);
      cityCurrent = "";
      String result = (new GeocoderHelper()).fetchCityName(ctx, location);
      if (!TextUtils.isEmpty(result)) {
         cityCurrent = result;
      }
      try {
         LoadWeather(cityCurrent, citySave, location);
      } catch (Exception e) {
         Log.e("E", "E", e);
         SendEvent("");
      }
   }

   private void LoadWeatherFromUrl(String city, Location location) throws IOException {
      // With neither a name nor a location, nothing is fetched or stored.
      if (city.equals("") && location == null) return;

      URL url;
      HttpURLConnection urlConnection;
      String result = "";
      String locale;
      String resultActual = "";
      try {
         // Only the language part of the locale is sent, so "en_US" becomes "en", and Czech's "cs"
         // is sent as "cz".
         locale = java.util.Locale.getDefault().toString();
         int ind = locale.indexOf("_");
         if (ind > 0) locale = locale.substring(0, ind);
         if (locale.equals("cs")) locale = "cz";
         // The base URL can be overridden through a preference. Paths are appended straight to it,
         // so it must end with "/".
         String apiUrl = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_api_url", "http://api.openweathermap.org/data/2.5/");
         if (loadForecast) {
            Log.e("E", "C: " + city);
            // The query uses the name when one is given, and otherwise the coordinates.
            String urlN = !TextUtils.isEmpty(city) ?

                    apiUrl + "forecast/daily?q=" + URLEncoder.encode(city, "UTF-8") + "&lang=" + locale + "&APPID=" + APIKEY

                    :
                    location != null ? apiUrl + "forecast/daily?lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&lang=" + locale + "&APPID=" + APIKEY
                            : "";

            url = new URL(urlN);

            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder total = new StringBuilder("");
            String line;
            while ((line = r.readLine()) != null) {
               total.append(line);
            }
            r.close();
            result = total.toString();
         }
         if (loadActual) {

            String urlA = !TextUtils.isEmpty(city) ? apiUrl + "weather?q=" + URLEncoder.encode(city, "UTF-8") + "&lang=" + locale + "&APPID=" + APIKEY : location != null ? apiUrl + "weather?lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&lang=" + locale + "&APPID=" + APIKEY : "";
            Log.e("urlActual", "url:" + urlA);
            url = new URL(urlA);

            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder total = new StringBuilder("");
            String line;
            while ((line = r.readLine()) != null) {
               total.append(line);
            }
            r.close();
            resultActual = total.toString();
         }
      } catch (Exception e) {
         Log.e("E", "" + e.getMessage());
         throw e;
      }

      if (loadForecast) {

         OpenWeatherForecast gson = new Gson().fromJson(result, OpenWeatherForecast.class);
         // The download time becomes lastUpdate, which UpdateCity compares against its refresh
         // intervals.
         gson.lastUpdate = new Date().getTime();
         if (!TextUtils.isEmpty(cityCurrent)) {

            if (cityCurrent.indexOf(",") != -1) {
               // Only the text before the first comma is kept as the displayed place name.
               String[] spl = cityCurrent.split(",", -1);
               gson.cityCurrent = spl[0];
            } else {
               gson.cityCurrent = cityCurrent;
            }
         }
         // Save runs after each kind of data, so fetching both writes storage twice.
         list.put(citySave, gson);
         Save(ctx);
      }
      if (loadActual) {

         OpenWeatherActual gson = new Gson().fromJson(resultActual, OpenWeatherActual.class);
         gson.lastUpdate = new Date().getTime();
         if (!TextUtils.isEmpty(cityCurrent)) {

            if (cityCurrent.indexOf(",") != -1) {
               String[] spl = cityCurrent.split(",", -1);
               gson.cityCurrent = spl[0];
            } else {
               gson.cityCurrent = cityCurrent;
            }
         }
         listActual.put(citySave, gson);
         Save(ctx);
      }
   }

   /**
    * Each instance merges just its own downloads into the stored JSON, so entries that other
    * instances saved stay. The class lock serialises this read-modify-write across threads in the
    * process.
    */
   public void Save(Context ctx) {
      SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
      SharedPreferences.Editor ed = sPref.edit();
      // Only this copy's own downloads go in; what other copies stored for other cities stays.
      synchronized (WeatherForecastService.class) {
         WeatherForecastService stored = Load(ctx, sPref);
         if (loadForecast && list.containsKey(citySave)) stored.list.put(citySave, list.get(citySave));
         if (loadActual && listActual.containsKey(citySave)) stored.listActual.put(citySave, listActual.get(citySave));
         String json = new Gson().toJson(stored, WeatherForecastService.class);
         ed.putString(WEATHERSTRING, json);
         // apply updates the in-memory preferences at once, so the next Load inside the lock
         // already sees this write, even though the disk write is asynchronous.
         ed.apply();
      }
   }

   /**
    * When pref is null, the default preferences are used. Empty or unreadable storage yields a
    * fresh instance, and both maps are never null on return.
    */
   public static WeatherForecastService Load(Context ctx, SharedPreferences pref) {
      WeatherForecastService stored = null;
      SharedPreferences sPref = pref == null ? PreferenceManager.getDefaultSharedPreferences(ctx) : pref;
      try {
         String wearther = sPref.getString(WEATHERSTRING, "");
         if (!TextUtils.isEmpty(wearther)) {
            stored = new Gson().fromJson(wearther, WeatherForecastService.class);
            // ctx is transient and never stored, so it is attached again after parsing.
            stored.ctx = ctx;
         } else {
            stored = new WeatherForecastService(ctx);
         }
         if (stored.listActual == null)
            stored.listActual = new HashMap<>();

         if (stored.list == null)
            stored.list = new HashMap<>();
      } catch (Exception e) {
         stored = new WeatherForecastService(ctx);
         Log.e("E", "" + e.getMessage());
      }

      return stored;
   }

   /**
    * Messages are dropped when no listener is set.
    */
   private void SendEvent(String msg) {
      if (eventsender != null) {
         eventsender.onEventSend(msg);
      }
   }
   public transient Context ctx;
   /**
    * Holds the last fix passed to onLocationChanged.
    */
   Location mLastLocation = null;
}
