/*
 * Keeps a home-screen widget's date and time text current. onStartCommand passes its intent to
 * UpdateClock, which reads the widget id and layout from the extras and builds formatters from the
 * device's long-date and time patterns. It then pushes just the two text views through a partial
 * widget update. UpdateClock is static, so it can also be called directly with any Context.
 */
package com.telnovel.weather.Services;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.telnovel.weather.R;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClockService extends Service {

   public static final String UPDATE = "update";

   /**
    * These are rebuilt on every UpdateClock call, so a change to the user's date or 12/24-hour
    * setting shows at the next update.
    */
   private static Format shortDateFormatter;
   private static Format fullDateFormatter;
   private static Format timeFormatter;


   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      UpdateClock(getApplicationContext(), intent);
      // START_STICKY lets the system restart the service with a null intent, which UpdateClock
      // ignores.
      return Service.START_STICKY;
   }

   public static void UpdateClock(Context ctx, Intent intent) {

      if (intent == null || intent.getExtras() == null) return;

      int appWidgetId = 0;
      try {
         appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
      } catch (Exception e) {
         Log.e("E", "" + e.getMessage());
         return;
      }
      // A missing "layout" extra reads as 0.
      int layout = intent.getExtras().getInt("layout");
      RemoteViews remoteView = new RemoteViews(ctx.getPackageName(), layout);

      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);

      DateFormat df = android.text.format.DateFormat.getLongDateFormat(ctx);
      DateFormat tf = android.text.format.DateFormat.getTimeFormat(ctx);

      String formatDate = ((SimpleDateFormat) df).toPattern();
      String formatTime = ((SimpleDateFormat) tf).toPattern();

      shortDateFormatter = new SimpleDateFormat(formatDate);
      // "EEEE" puts the full weekday name in front of the long date, so a date like "March 3,
      // 2021" becomes "Wednesday March 3, 2021".
      fullDateFormatter = new SimpleDateFormat("EEEE " + formatDate);
      timeFormatter = new SimpleDateFormat(formatTime);

      // Only the small layout drops the weekday, which saves space.
      String date = layout == R.layout.widget_small ? shortDateFormatter.format(new Date()) : fullDateFormatter.format(new Date());

      String time = timeFormatter.format(new Date());

      remoteView.setTextViewText(R.id.tvDate, date);
      remoteView.setTextViewText(R.id.tvTime, time);

      // A partial update leaves every other view in the widget as it was.
      appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);

   }

}
