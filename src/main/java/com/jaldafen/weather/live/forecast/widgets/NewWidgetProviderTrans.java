package com.jaldafen.weather.live.forecast.widgets;

/**
 * The transparent weather widget, placed as its own widget kind.
 */
public class NewWidgetProviderTrans extends WidgetProviderTrans {
}
