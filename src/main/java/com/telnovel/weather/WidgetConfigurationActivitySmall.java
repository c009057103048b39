package com.telnovel.weather;

/**
 * Configuration screen for the small widget; GetClass returns WidgetSmallActivity.
 */
public class WidgetConfigurationActivitySmall extends WidgetConfigurationActivity
{
    @Override
    public Class GetClass()
    {
        return WidgetSmallActivity.class;
    }
}
