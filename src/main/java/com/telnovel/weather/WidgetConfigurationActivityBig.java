/*
 * Configuration screen for the big widget; GetClass returns WidgetBigActivity.
 */
package com.telnovel.weather;

public class WidgetConfigurationActivityBig extends WidgetConfigurationActivity
{
    @Override
    public Class GetClass()
    {
        return WidgetBigActivity.class;
    }
}
