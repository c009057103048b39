package com.telnovel.weather;

/**
 * Standard widget: gives MyBaseWidget its layout and its configuration screen.
 */
public class WidgetActivity extends MyBaseWidget {

    @Override
    int GetLayout() {
        return R.layout.widget;
    }

    @Override
    Class GetConfigurationClass() {
        return WidgetConfigurationActivity.class;
    }
}
