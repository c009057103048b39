/*
 * Callback through which the weather service reports a result string.
 */
package com.telnovel.weather.Business;

public interface OnEventListener {
    void onEventSend(String result);
}
