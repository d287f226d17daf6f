/*
 * Restarts the LockScreen service on screen-on and boot broadcasts, but only when
 * WeatherUtils.canShowLockScreen allows it, the KEY_LOCK_SCREEN preference is on and no call is
 * ringing or active. When phone-state permission is granted, each broadcast first copies the
 * current call state into two flags, and the launch check reads those flags afterwards, so that
 * update has to come first. Any broadcast that fails the check, including every other action, goes
 * to WeatherUtils.handleLockScreenSkipped instead.
 */
package com.jaldafen.weather.live.forecast.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.jaldafen.weather.live.forecast.util.PermissionHelper;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.utility.DebugLog;

public class LockScreenReceiver extends BroadcastReceiver {

    /**
     * Set from the telephony call state on each broadcast that has phone-state permission. Without
     * that permission they keep their last value, false for a new instance.
     */
    public volatile boolean isRinging = false;
    public volatile boolean isInCall = false;
    private PreferenceHelper preferences = new PreferenceHelper();
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // RINGING sets only isRinging. OFFHOOK, an answered or outgoing call, clears it and
            // sets isInCall. IDLE clears both.
            switch (manager.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    DebugLog.loge("CALL_STATE_IDLE");
                    isRinging = false;
                    isInCall = false;
                    break;
                }
                case TelephonyManager.CALL_STATE_RINGING: {
                    DebugLog.loge("CALL_STATE_RINGING");
                    isRinging = true;
                    break;
                }
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    isInCall = true;
                    isRinging = false;
                    break;
                }
            }
        }
        if (WeatherUtils.canShowLockScreen(context) && (intentAction.equals(Intent.ACTION_SCREEN_ON) || intentAction.equals(Intent.ACTION_BOOT_COMPLETED))
                && !isInCall && !isRinging
                && preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                Intent lockScreenIntent = new Intent(context, LockScreen.class);
                // Stopping before starting makes each qualifying broadcast restart the service
                // rather than reuse an instance that is already running.
                context.stopService(lockScreenIntent);
                lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(lockScreenIntent);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        } else {
            WeatherUtils.handleLockScreenSkipped(context);
        }
    }
}
