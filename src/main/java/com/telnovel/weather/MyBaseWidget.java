/*
 * Holds widget provider logic shared by subclasses, which supply the layout and the configuration
 * class. System updates and SYNC_CLICKED clicks each create a WeatherWidgetUpdateTask for the
 * affected widget, passing false or true respectively as the flag. The first onUpdate an instance
 * sees also schedules one repeating alarm per widget, and each alarm starts ClockService. Deleting
 * a widget cancels its alarm, and disabling the provider stops ClockService.
 */
package com.telnovel.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.telnovel.weather.Business.WeatherWidgetUpdateTask;
import com.telnovel.weather.Services.ClockService;

public abstract class MyBaseWidget extends AppWidgetProvider{
    public Context ctx;
    public static final String SYNC_CLICKED    = "automaticWidgetSyncButtonClick";
    private static final String LOG_TAG = "CW_EX";
    private boolean loaded = false;
    /**
     * This layout resource id goes to every update task and to ClockService through the "layout"
     * extra.
     */
    abstract int GetLayout();
    abstract Class GetConfigurationClass();
    public boolean enabled = true;
    public String city;

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
        enabled = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // A sync click updates only when the intent carries a widget id; creating the task is the
        // only call made on it.
        if (SYNC_CLICKED.equals(intent.getAction())) {
            ctx = context;

            if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                Bundle extras = intent.getExtras();
                int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

                final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                new WeatherWidgetUpdateTask(context.getPackageName(), GetLayout(), GetConfigurationClass(), getClass(), appWidgetId, mgr, true, context);
            }
        }
        else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
        {
            intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Alarms are scheduled only on the first onUpdate this instance sees; later updates go
        // straight to the tasks.
        if(!loaded)
        {
            for (int widgetId : appWidgetIds) {
                setAlarm(context, widgetId, 5000);
            }
            loaded = true;
        }

        for (int widgetId : appWidgetIds) {
            new WeatherWidgetUpdateTask(context.getPackageName(), GetLayout(), GetConfigurationClass(), getClass(), widgetId, appWidgetManager, false, context);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * A time of zero or more sets a repeating alarm that fires now and then every time
     * milliseconds (5000 from onUpdate). A negative time cancels this widget's alarm.
     * ELAPSED_REALTIME alarms do not wake a sleeping device.
     */
    public void setAlarm(Context context, int appWidgetId, int time) {
        PendingIntent pi = makeControlPendingIntent(context, "update", appWidgetId);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if(time >= 0) {
            am.setRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(),
                    time, pi
            );
        }
        else{
            am.cancel(pi);
            Log.e(LOG_TAG, "Alarm stopped");
        }
    }

    /**
     * The command and the widget id both go into the data URI, so each widget and command gets its
     * own PendingIntent despite the shared request code 0. setAlarm depends on this to cancel a
     * single widget's alarm. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
     */
    public PendingIntent makeControlPendingIntent(Context context, String command, int appWidgetId) {
        Intent active = new Intent(context, ClockService.class);
        active.setAction(command);
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        active.putExtra("layout", GetLayout());
        Uri data = Uri.withAppendedPath(Uri.parse(
                "configwidget" + "://widget/id/#"+command +
                        appWidgetId), String.valueOf(appWidgetId));
        active.setData(data);
        return(PendingIntent.getService(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(LOG_TAG, "onDisabled");

        context.stopService(new Intent(context, ClockService.class));

        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(LOG_TAG, "onDeleted");

        for (int i = 0; i < appWidgetIds.length; i++) {
            // Each deleted id has its alarm cancelled through setAlarm's negative-time branch.
            setAlarm(context, appWidgetIds[i], -1);
        }
        super.onDeleted(context, appWidgetIds);
    }
}
