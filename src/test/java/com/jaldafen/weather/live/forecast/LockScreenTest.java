/*
 * Drives the lock screen overlay end to end under Robolectric. Each test seeds preferences with
 * the lock switch on, Fahrenheit display and a cached forecast. screenOn then creates
 * ServiceLockScreen, sends a screen-on broadcast and, if the next started service is LockScreen,
 * creates that too. lockWindow finds the overlay by scanning the windows the shadow window manager
 * holds for the lock screen's root view, so null means no overlay is present. drag feeds synthetic
 * touch sequences to pull-to-refresh and the unlock bar, and the menu test reads the alarm
 * manager's shadow to check the alarms the switch scheduled.
 */
package com.jaldafen.weather.live.forecast;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.location.Geometry;
import com.jaldafen.weather.live.forecast.models.location.Location;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.service.AlarmService;
import com.jaldafen.weather.live.forecast.service.LockScreen;
import com.jaldafen.weather.live.forecast.service.ServiceLockScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock screen overlay, started by a screen-on broadcast while ServiceLockScreen runs. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /** The home screen's last weather, with a temperature the stand-in server never gives. */
    static final String CACHED = "{\"timezone\":\"Asia/Ho_Chi_Minh\",\"offset\":\"7\",\"addressFormatted\":\"Hanoi, Vietnam\","
            + "\"currently\":{\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperature\":-40.0,\"dewPoint\":35.6},"
            + "\"hourly\":{\"data\":[{\"time\":1700000000,\"icon\":\"clear-day\",\"temperature\":-40.0}]},"
            + "\"daily\":{\"data\":[{\"time\":1700000000,\"sunriseTime\":1700000000,\"sunsetTime\":1700040000,"
            + "\"temperatureMin\":-45.0,\"temperatureMax\":-35.0}]}}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * An instance is kept because saveBooleanSPR is called on an instance, while the string and
     * object savers are called statically.
     */
    private final PreferenceHelper prefs = new PreferenceHelper();

    @Before
    public void setUp() {
        // The server and online state are set before any screen opens, since the lock screen runs
        // a refresh as soon as it appears.
        TestSupport.startServer();
        TestSupport.setOnline(true);
        // Overlay permission is granted for every test; the switched-off test turns it off to show
        // that nothing is drawn without it.
        ShadowSettings.setCanDrawOverlays(true);
        prefs.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // Fahrenheit is stored as the string "true", not a boolean; with it on, the pull-down test
        // expects the fetched temperature only rounded.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        // CACHED is parsed into a WeatherEntity and stored as an object, so its -40 temperature
        // tells cached data apart from a fresh fetch.
        PreferenceHelper.saveObjectSPR(new Gson().fromJson(CACHED, WeatherEntity.class), "KEY_ADD_DATABASE_WEATHER", app);
    }

    /** The lock screen's root window, or null when none is shown. */
    private View lockWindow() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Robolectric's shadow keeps every window added through the window manager; the unlock
        // test expects this list empty once the overlay is removed.
        List<View> views = ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
        for (View v : views) {
            // Only a window holding the lock screen's root view counts, and the first such window
            // is returned.
            if (v.findViewById(R.id.view_main_lock_screen) != null) {
                return v;
            }
        }
        return null;
    }

    /** Turns the screen on while ServiceLockScreen runs and starts what the receiver asked for. */
    private View screenOn() {
        // Each call builds and creates a fresh ServiceLockScreen, and the broadcast is sent only
        // after it exists, so the screen turns on while it runs.
        Robolectric.buildService(ServiceLockScreen.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling the main looper delivers the broadcast before the started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the next started service is checked; when it is missing or not LockScreen, nothing
        // more is created and lockWindow alone decides the result.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && started.getComponent().getClassName().equals(LockScreen.class.getName())) {
            // LockScreen is built from the intent that asked for it and only created; the 100 ms
            // idle lets work it posts, such as adding the window, run.
            Robolectric.buildService(LockScreen.class, started).create();
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        return lockWindow();
    }

    private static String text(View root, int id) {
        // Throws if the id is absent from root or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Sends one down, ten evenly spaced moves 10 ms apart and an up at 120 ms. For x0 = 0 and
        // x1 = 100 the moves land at 10, 20 and so on up to 100, so the last move already reaches
        // the end point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private void setCurrentPlace() {
        // Hanoi is saved with coordinates 21.0285,105.8542, the same key the pull-down test reads
        // the fetched forecast back under.
        Address hanoi = new Address("Hanoi, Vietnam", false);
        hanoi.setGeometry(new Geometry(new Location(21.0285, 105.8542)));
        prefs.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        PreferenceHelper.saveObjectSPR(hanoi, "KEY_OBJECT_ADDRESS", app);
    }

    @Test
    public void screenOnShowsCachedWeatherOfCurrentPlace() {
        // Celsius is chosen here so the checks go through the conversion of the cached Fahrenheit
        // values.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", app);
        View lock = screenOn();
        assertNotNull(lock);
        // -40 °F is -40 °C; the dew point, 35.6 °F, is 2 °C.
        assertEquals("-40", text(lock, R.id.tv_temperature_lock));
        assertEquals("2", text(lock, R.id.tvDewPointLock));
        // No place is saved in this test; the expected name matches the cached forecast's
        // addressFormatted.
        assertEquals("Hanoi, Vietnam", text(lock, R.id.tv_address_lock));
        assertEquals("Hanoi, Vietnam", text(lock, R.id.tv_name_lock));
    }

    @Test
    public void pullingDownFetchesAndShowsFreshWeather() throws Exception {
        setCurrentPlace();
        View lock = screenOn();
        final SwipeRefreshLayout refresh = lock.findViewById(R.id.swipe_refresh_lock_screen);
        // The screen-on refresh is answered first; then the user pulls down on page 0.
        assertTrue(TestSupport.idleUntil(() -> !refresh.isRefreshing(), 10000));
        // The drag starts 50 px from the top at the horizontal centre and moves down 80% of the
        // layout's height, which must be far enough to start refreshing.
        drag(refresh, refresh.getWidth() / 2f, 50, refresh.getWidth() / 2f, 50 + refresh.getHeight() * 0.8f);
        assertTrue(refresh.isRefreshing());
        // The spinner's settle animation runs as the screen draws, which Robolectric does not do:
        // end it by hand (child 1 is the spinner); its end asks for the refresh.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(refresh.getChildAt(1));
        assertTrue(TestSupport.idleUntil(() -> !refresh.isRefreshing(), 10000));
        // The forecast the server returned is read back from the cache under the coordinates
        // setCurrentPlace saved.
        WeatherEntity fetched = ApplicationModules.getInstants().getWeatherData(app, "21.0285,105.8542");
        assertNotNull(fetched);
        View shown = lockWindow();
        // With Fahrenheit still "true" from setUp, the shown value is the fetched temperature only
        // rounded; for example, 71.6 shows as "72".
        assertEquals(String.valueOf(Math.round(fetched.getCurrently().getTemperature())), text(shown, R.id.tv_temperature_lock));
        assertEquals("Hanoi, Vietnam", text(shown, R.id.tv_address_lock));
    }

    @Test
    public void slidingToTheEndUnlocks() {
        View lock = screenOn();
        View bar = lock.findViewById(R.id.iv_unlock);
        // The drags start at x = half the bar's height, near its left edge. The first stops at the
        // bar's middle, which must leave the overlay in place.
        float y = bar.getHeight() / 2f;
        drag(bar, y, y, bar.getWidth() / 2f, y);
        assertNotNull(lockWindow());
        // Dragging the full width reaches the end, which must remove the overlay window.
        drag(bar, y, y, bar.getWidth(), y);
        assertNull(lockWindow());
        // An empty window list shows the lock screen left no other window behind either.
        assertTrue(((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews().isEmpty());
    }

    @Test
    public void nothingShownWhenSwitchedOffOrWithoutOverlayPermission() {
        // Each case changes one condition and calls screenOn, which builds a new ServiceLockScreen
        // each time.
        prefs.saveBooleanSPR("KEY_LOCK_SCREEN", false, app);
        assertNull(screenOn());
        // The switch is turned back on so the missing overlay permission is the only cause of the
        // second null.
        prefs.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(screenOn());
    }

    @Test
    public void menuDailySwitchSchedulesAlarmsInsideTheServiceWindow() {
        View lock = screenOn();
        // The settings icon opens a dialog; the daily toggle is clicked in the latest dialog
        // Robolectric recorded.
        lock.findViewById(R.id.iv_setting_lock).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tg_notifi_screen_menu).performClick();
        int daily = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms are told apart by the component of the intent saved in their PendingIntent;
            // alarms without a component or for another class are skipped.
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if (saved.getComponent() == null || !saved.getComponent().getClassName().equals(AlarmService.class.getName())) {
                continue;
            }
            daily++;
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // Each daily alarm must fire within the first five minutes of its hour, and its
            // HOUR_OF_DAY extra must equal that hour; a trigger at 07:03 carries 7.
            assertTrue(at.get(Calendar.MINUTE) <= 5);
            assertEquals(at.get(Calendar.HOUR_OF_DAY), saved.getIntExtra("HOUR_OF_DAY", -1));
        }
        // Exactly three AlarmService alarms must come from one switch click.
        assertEquals(3, daily);
    }
}
