/*
 * Big widget variant: gives MyBaseWidget the widget_big layout and WidgetConfigurationActivityBig
 * as its configuration screen.
 */
package com.telnovel.weather;

public class WidgetBigActivity extends MyBaseWidget {

    @Override
    int GetLayout() {
        return R.layout.widget_big;
    }

    @Override
    Class GetConfigurationClass() {
        return WidgetConfigurationActivityBig.class;
    }
}
