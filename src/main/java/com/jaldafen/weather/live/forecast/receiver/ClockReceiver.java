/*
 * Refreshes every app widget each time a broadcast reaches this receiver, after logging a tick
 * marker, and keeps no state between calls.
 */
package com.jaldafen.weather.live.forecast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.utility.DebugLog;

public class ClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("ON_TICKK");
        WeatherUtils.updateAllWidgets(context);
    }
}
