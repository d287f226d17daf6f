package com.jaldafen.weather.live.forecast.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jaldafen.weather.live.forecast.news.ScreenStateReceiver;
import com.jaldafen.weather.live.forecast.receiver.ClockReceiver;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Keeps the widgets current: the minute tick and a 30-minute alarm redraw them (the providers then
 * ask the widget services for places whose weather is old), and the services report each place
 * they refreshed or failed to refresh.
 */
public class WidgetRefreshTracker {
    /**
     * "lat,lng" ids of places whose last refresh failed with nothing cached.
     */
    public static Collection<String> failedAddressIds = Collections.synchronizedSet(new HashSet<String>());

    private static Context appContext;

    /**
     * Called once from BaseApplication: the minute tick and the screen-on broadcast reach only
     * receivers registered in code.
     */
    public static void register(Context context) {
        appContext = context.getApplicationContext();
        appContext.registerReceiver(new ClockReceiver(), new IntentFilter(Intent.ACTION_TIME_TICK));
        appContext.registerReceiver(new ScreenStateReceiver(), new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    public static void scheduleRefresh(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ClockReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
    }

    /**
     * Redraws the widgets after the weather of the place with this id was saved or found missing.
     */
    public static void updateWidget(String addressId) {
        if (appContext != null) WeatherUtils.updateAllWidgets(appContext);
    }
}
