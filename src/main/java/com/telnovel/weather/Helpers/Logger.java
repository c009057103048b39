/*
 * Sends exceptions to the Android error log under one fixed tag, with "exception" as the default
 * message.
 */
package com.telnovel.weather.Helpers;

import android.util.Log;

public class Logger {
    public static void LogException(Exception e) {
        LogException("exception", e);
    }
    public static void LogException(String msg, Exception e) {
        Log.e("weatherandclockwidget", msg, e);
    }
}
