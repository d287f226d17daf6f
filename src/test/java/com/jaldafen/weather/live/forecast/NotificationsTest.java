/*
 * Checks the two notifications built from a saved place's weather. NotificationService posts or
 * removes the ongoing one according to KEY_NOTIFICATION_ONGOING, reusing a recent cache and
 * fetching when it is old. AlarmService posts the daily one when run for the current local hour.
 * Each test saves Hanoi with savePlace, may seed the cache with saveCached, runs a service's
 * handleIntent and then polls the main looper through TestSupport.idleUntil until the notification
 * manager holds the expected id. noonAlarm replaces the default time zone, which tearDown restores
 * from zone.
 */
package com.jaldafen.weather.live.forecast;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.location.Geometry;
import com.jaldafen.weather.live.forecast.models.location.Location;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.service.AlarmService;
import com.jaldafen.weather.live.forecast.service.NotificationService;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ongoing notification (1122) and the daily one (1100). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Cache key of the saved place: its latitude and longitude joined by a comma, the same
     * coordinates savePlace stores.
     */
    private static final String KEY = "21.0285,105.8542";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * saveBooleanSPR is called on an instance, while saveStringSPR is static.
     */
    private final PreferenceHelper prefs = new PreferenceHelper();
    /**
     * Default zone captured before any test replaces it, so tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.setOnline(true);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        // The ongoing notification is enabled for every test; the first test turns it off to see
        // it removed.
        prefs.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void savePlace() {
        Address hanoi = new Address("Hanoi, Vietnam", false);
        hanoi.setGeometry(new Geometry(new Location(21.0285, 105.8542)));
        Preference.saveAddressList(app, Collections.singletonList(hanoi));
        // KEY_CURRENT_LOCATION is off, leaving the saved Hanoi entry as the place used.
        prefs.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
    }

    /** Makes it 12:02 in the default zone and returns the 12 o'clock alarm's intent. */
    private Intent noonAlarm() {
        long day = 86400000L;
        // Zone offset that turns the current UTC time of day into 12:02; at 10:00 UTC it is +2 h 2
        // min.
        long offset = (12 * 60 + 2) * 60000L - System.currentTimeMillis() % day;
        // Wraps the offset into half a day either way, so it stays a usable zone offset that fits
        // an int. At 23:00 UTC the raw -10 h 58 min is kept. At 00:01 UTC the raw +12 h 1 min
        // becomes -11 h 59 min, giving 12:02 on the previous day.
        offset = offset >= day / 2 ? offset - day : offset < -day / 2 ? offset + day : offset;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Noon"));
        // HOUR_OF_DAY 12 matches the local hour just set, so the alarm counts as due.
        return new Intent(app, AlarmService.class).putExtra("HOUR_OF_DAY", 12);
    }

    private Notification posted(int id) {
        // Null while no notification with that id is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Saves the cached Hanoi weather as updated that many minutes ago and returns that time. */
    private long saveCached(int minutesAgo) {
        WeatherEntity cached = new Gson().fromJson(LockScreenTest.CACHED, WeatherEntity.class);
        // minutesAgo times 60000L is computed as a long.
        cached.setUpdatedTime(System.currentTimeMillis() - minutesAgo * 60000L);
        ApplicationModules.getInstants().saveWeatherData(app, KEY, cached);
        // Returned so a test can tell whether the service replaced the entry.
        return cached.getUpdatedTime();
    }

    private String ongoingTemperature() {
        // contentView holds RemoteViews; apply inflates them under a throwaway FrameLayout so
        // their texts can be read like normal views.
        View content = posted(1122).contentView.apply(app, new FrameLayout(app));
        return ((TextView) content.findViewById(R.id.tv_temperature_second)).getText().toString();
    }

    @Test
    public void ongoingNotificationShowsFreshCacheWithoutRequestAndGoesWhenSwitchedOff() {
        savePlace();
        long updated = saveCached(5);
        Robolectric.buildIntentService(NotificationService.class).create().handleIntent();
        assertTrue(TestSupport.idleUntil(() -> posted(1122) != null, 5000));
        // The condition is always false, so this only runs the looper for about a second, giving
        // any request the service started time to finish before the cache is checked.
        TestSupport.idleUntil(() -> false, 1000);
        // The 5-minute-old cache is used as it is: its update time is unchanged, so no fetch
        // replaced it.
        assertEquals(updated, ApplicationModules.getInstants().getWeatherData(app, KEY).getUpdatedTime());
        View content = posted(1122).contentView.apply(app, new FrameLayout(app));
        // Built from the cached -40 Clear weather: the rounded temperature, the unit, then the
        // translated summary in brackets.
        assertEquals("-40\u00B0F (" + WeatherUtils.translateSummary("Clear", app) + ")", ongoingTemperature());
        assertEquals("Hanoi, Vietnam", ((TextView) content.findViewById(R.id.tv_address_second)).getText().toString());
        // The small icon is chosen from the temperature, and -40 gets the freezing one.
        assertEquals(R.drawable.ic_temperature_freezing, posted(1122).getSmallIcon().getResId());

        // Switching the key off and running the service again must remove notification 1122.
        prefs.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, app);
        Robolectric.buildIntentService(NotificationService.class).create().handleIntent();
        assertTrue(TestSupport.idleUntil(() -> posted(1122) == null, 5000));
    }

    /** A cache older than 15 minutes is fetched anew and the notification shows it. */
    @Test
    public void ongoingNotificationFetchesFreshWeatherWhenCacheIsStale() {
        savePlace();
        long updated = saveCached(180);
        Robolectric.buildIntentService(NotificationService.class).create().handleIntent();
        // A changed update time shows that a fetch stored new weather in place of the
        // 180-minute-old cache.
        assertTrue(TestSupport.idleUntil(() -> ApplicationModules.getInstants().getWeatherData(app, KEY).getUpdatedTime() != updated, 10000));
        WeatherEntity fetched = ApplicationModules.getInstants().getWeatherData(app, KEY);
        // Prefix the notification must start with once the fetched entry is shown; for example
        // 12.6 gives "13°F (".
        String fresh = Math.round(fetched.getCurrently().getTemperature()) + "\u00B0F (";
        assertTrue(TestSupport.idleUntil(() -> posted(1122) != null && ongoingTemperature().startsWith(fresh), 5000));
        // Proves the fetched figure differs from the cached -40, so the prefix check could not
        // have passed on the old cache.
        assertTrue(fetched.getCurrently().getTemperature() != -40.0);
    }

    @Test
    public void dailyAlarmAtItsHourPostsFetchedTemperature() {
        savePlace();
        // No cache is saved here, so the posted figure must come from a fetch.
        Robolectric.buildIntentService(AlarmService.class, noonAlarm()).create().handleIntent();
        assertTrue(TestSupport.idleUntil(() -> posted(1100) != null, 10000));
        WeatherEntity fetched = ApplicationModules.getInstants().getWeatherData(app, KEY);
        Notification daily = posted(1100);
        // The title is the place's formatted address, and the text starts the way the ongoing
        // notification's does.
        assertEquals("Hanoi, Vietnam", daily.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(daily.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .startsWith(Math.round(fetched.getCurrently().getTemperature()) + "\u00B0F ("));
    }

    @Test
    public void noPlaceSavedPostsNeither() {
        // No address list is saved, and KEY_CURRENT_LOCATION is left as it is.
        Robolectric.buildIntentService(NotificationService.class).create().handleIntent();
        Robolectric.buildIntentService(AlarmService.class, noonAlarm()).create().handleIntent();
        // Gives both services about a second to post anything before counting.
        TestSupport.idleUntil(() -> false, 1000);
        // size counts every posted notification, so neither 1122 nor 1100 nor any other may be
        // present.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
