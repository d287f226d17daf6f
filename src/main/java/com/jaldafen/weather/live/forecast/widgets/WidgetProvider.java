/*
 * onUpdate builds a single RemoteViews for all widget ids. It clears the flipper, then buildPage
 * adds one page per saved place that has geometry. Each page reads the cached weather, and when
 * that is missing or stale and not recently requested, it queues a refresh job for the matching
 * service. Pages are drawn from the cache even when a refresh is queued, so new data appears only
 * on a later update. The static requestedAt map is shared by every provider kind, including the
 * transparent ones.
 */
package com.jaldafen.weather.live.forecast.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.jaldafen.weather.live.forecast.MainActivity;
import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.service.WidgetService;
import com.jaldafen.weather.live.forecast.service.WidgetTransService;
import com.jaldafen.weather.live.forecast.util.DateHelper;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Home-screen widget: a flipper with one page per saved place (place, temperature, summary, icon,
 * local time) drawn from the weather cache. A place whose weather is older than 30 minutes is
 * handed to WidgetService, or WidgetTransService for the transparent variants, which redraws the
 * widgets once the new weather is saved.
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * Same age as the services' REFRESH_TIME_PERIOD: older weather is refreshed.
     */
    private static final long REFRESH_TIME_PERIOD = 30 * 60 * 1000;

    /**
     * When each place was last handed to a widget service: at most once a period, so the redraw
     * after a failed refresh does not ask again at once.
     */
    private static final Map<String, Long> requestedAt = new HashMap<>();

    /**
     * Set once by the constructor; true switches to a transparent background and to
     * WidgetTransService for refreshes.
     */
    private final boolean trans;

    public WidgetProvider() {
        this(false);
    }

    /**
     * Lets the transparent subclass pass true; the public no-argument constructor gives the opaque
     * widget.
     */
    protected WidgetProvider(boolean trans) {
        this.trans = trans;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather);
        if (trans) views.setInt(R.id.ll_widget, "setBackgroundColor", Color.TRANSPARENT);
        // Clears the flipper's pages first, so afterwards it holds exactly the current places.
        views.removeAllViews(R.id.adapter_view_flipper);
        boolean empty = true;
        for (Address address : addresses) {
            // A place without geometry gets no page and does not count as content for the empty
            // text.
            if (address.getGeometry() == null) continue;
            views.addView(R.id.adapter_view_flipper, buildPage(context, address));
            empty = false;
        }
        // The empty text shows only when no place produced a page, including when the address list
        // is empty.
        views.setViewVisibility(R.id.tv_widget_empty, empty ? View.VISIBLE : View.GONE);
        // Tapping anywhere on the widget opens MainActivity; the intent is immutable.
        views.setOnClickPendingIntent(R.id.ll_widget, PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    private RemoteViews buildPage(Context context, Address address) {
        String addressId = ApplicationModules.getAddressId(address);
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, addressId);
        RemoteViews page = new RemoteViews(context.getPackageName(), R.layout.widget_weather_item);
        page.setTextViewText(R.id.tv_widget_address, address.getFormatted_address());
        long now = System.currentTimeMillis();
        // Needs both conditions to hold. If the weather is 40 minutes old and the last request was
        // 10 minutes ago, nothing is queued. If the last request was 35 minutes ago, a job is
        // queued. The map is keyed only by place id, so a request from the opaque widget also
        // holds back the transparent one for that place.
        if ((weather == null || now - weather.getUpdatedTime() > REFRESH_TIME_PERIOD)
                && (!requestedAt.containsKey(addressId) || now - requestedAt.get(addressId) > REFRESH_TIME_PERIOD)) {
            // Recorded before enqueueing, so the redraw that follows a failed refresh sees a
            // recent request and does not queue again at once.
            requestedAt.put(addressId, now);
            Intent intent = new Intent().putExtra("WIDGET_REFRESH", true).putExtra("ADDRESS_ENTITY_ID", addressId);
            if (trans) WidgetTransService.enqueue(context, intent);
            else WidgetService.enqueue(context, intent);
        }
        // With no cached weather, only the place name and a summary are set. The summary shows the
        // network message when WidgetRefreshTracker lists the place as failed, and stays blank
        // otherwise.
        if (weather == null) {
            page.setTextViewText(R.id.tv_widget_summary, WidgetRefreshTracker.failedAddressIds.contains(addressId)
                    ? context.getString(R.string.network_not_found) : "");
            return page;
        }
        double temperature = weather.getCurrently().getTemperature();
        // The cache is treated as Fahrenheit and converted for Celsius users, so 68 shows as
        // "20°". Math.round gives a whole number.
        page.setTextViewText(R.id.tv_widget_temperature, Math.round(WeatherUtils.isFahrenheit(context)
                ? temperature : WeatherUtils.fahrenheitToCelsius(temperature)) + "°");
        page.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
        page.setImageViewResource(R.id.iv_widget_icon, WeatherUtils.getWeatherIconResource(weather.getCurrently().getIcon()));
        // The offset is taken for the current instant, so daylight saving is included. An unknown
        // zone id gives GMT, which is standard TimeZone behaviour.
        int offset = TimeZone.getTimeZone(weather.getTimezone()).getOffset(System.currentTimeMillis());
        page.setTextViewText(R.id.tv_widget_time, DateHelper.formatCurrentTime(offset,
                WeatherUtils.is12HourFormat(context) ? "hh:mm a" : "HH:mm"));
        return page;
    }
}
