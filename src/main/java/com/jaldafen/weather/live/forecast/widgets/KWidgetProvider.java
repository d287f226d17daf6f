package com.jaldafen.weather.live.forecast.widgets;

/**
 * The same weather widget as WidgetProvider, placed as its own widget kind.
 */
public class KWidgetProvider extends WidgetProvider {
}
