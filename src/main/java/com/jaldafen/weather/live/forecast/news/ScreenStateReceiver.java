/*
 * Broadcast receiver that opens the weather news card when BaseApplication reports not enabled and
 * the daily news preference is on. The action and the "seAlarmClock" extra are only logged.
 * Without overlay permission it turns the preference off instead. Later broadcasts then return
 * early until the preference is switched back on.
 */
package com.jaldafen.weather.live.forecast.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.jaldafen.weather.live.forecast.network.BaseApplication;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        String alarmClockExtra = extras != null ? extras.getString("seAlarmClock") : null;
        DebugLog.loge("action: " + action);
        DebugLog.loge("strCheck: " + alarmClockExtra);

        boolean screenOn = false;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = pm.isInteractive();
        } else {
            screenOn = pm.isScreenOn();
        }
        // The card is considered only while BaseApplication.isEnabled() is false.
        if (!BaseApplication.isEnabled()) {
            // With the news card switched off, the receiver returns without opening it.
            if (!NewsPreferences.isDailyNewsEnabled(context)) {
                return;
            }
            launchNewsDialog(context);
        }
    }

    public void launchNewsDialog(Context context) {
        if (RuntimePermissions.checkOverlayPermission(context)) {
            Intent i = new Intent(context, DailyNewsDIalogActivity.class);
            // NEW_TASK is required when starting an activity from a receiver's context, which is
            // not an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            NewsPreferences.setDailyNewsEnabled(context, false);
        }

    }

}
