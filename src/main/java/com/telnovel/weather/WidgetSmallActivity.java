package com.telnovel.weather;

/**
 * Small widget that supplies the widget_small layout and WidgetConfigurationActivitySmall as its
 * configuration screen.
 */
public class WidgetSmallActivity extends MyBaseWidget
{
    @Override
    int GetLayout ()
    {
        return R.layout.widget_small;
    }

    @Override
    Class GetConfigurationClass ()
    {
        return WidgetConfigurationActivitySmall.class;
    }
}
