package com.jaldafen.weather.live.forecast.widgets;

/**
 * The weather widget on a transparent background, refreshed through WidgetTransService.
 */
public class WidgetProviderTrans extends WidgetProvider {
    public WidgetProviderTrans() {
        super(true);
    }
}
