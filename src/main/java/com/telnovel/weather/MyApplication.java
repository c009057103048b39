/*
 * On every configuration change, asks each of the three widget provider classes to redraw its
 * placed widgets. For each class it looks up the ids of that class's instances. Only when there
 * are some, it sends that class an explicit ACTION_APPWIDGET_UPDATE broadcast carrying those ids,
 * so each provider updates exactly its own widgets.
 */
package com.telnovel.weather;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;

public class MyApplication extends Application {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        ComponentName thisWidget = new ComponentName(this, WidgetActivity.class);
        ComponentName thisWidgetBig = new ComponentName(this, WidgetBigActivity.class);
        ComponentName thisWidgetSmall = new ComponentName(this, WidgetSmallActivity.class);

        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // An empty id array means none of these widgets is on screen, so no broadcast is sent.
        if (allWidgetIds.length > 0) {
            // Naming the class makes the broadcast explicit, so only that provider receives it.
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, WidgetActivity.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
            sendBroadcast(intent);
        }

        allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidgetBig);
        if (allWidgetIds.length > 0) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, WidgetBigActivity.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
            sendBroadcast(intent);
        }

        allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidgetSmall);
        if (allWidgetIds.length > 0) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, WidgetSmallActivity.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
            sendBroadcast(intent);
        }
    }
}
