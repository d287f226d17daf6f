/*
 * Tests, under Robolectric, the daily card that a screen-on broadcast opens over other apps while
 * the app is in the background. The tests cover its figures, its two links, the switch and overlay
 * permission that keep it from showing, and its refresh by GetDataService. setUp sets Fahrenheit
 * display, saves a place through WidgetsTest.savePlace with 68.4 and the current time, allows
 * overlays and marks the app as not running. Each test then either broadcasts screen-on through
 * screenOn or builds DailyNewsDIalogActivity directly. It reads the card through card, which
 * searches the window manager's views rather than the activity's content view.
 */
package com.jaldafen.weather.live.forecast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.network.BaseApplication;
import com.jaldafen.weather.live.forecast.news.DailyNewsDIalogActivity;
import com.jaldafen.weather.live.forecast.news.GetDataService;
import com.jaldafen.weather.live.forecast.news.NewsPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsCardTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With this key set to "true", the card's figures are asserted as the saved values
        // rounded, so 68.4 gives "68".
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        WidgetsTest.savePlace(app, 68.4, System.currentTimeMillis());
        // The card is drawn as an overlay window, so overlays are allowed here; one test revokes
        // this again.
        ShadowSettings.setCanDrawOverlays(true);
        // The app is in the background, as after MainActivity's onPause and onStop.
        BaseApplication.disable();
        MainActivity.isRunning = false;
    }

    /**
     * Sends screen-on and runs the main looper so the registered receiver handles it. Returns the
     * activity it started, or null when nothing was started, which the switched-off and
     * no-permission tests rely on.
     */
    private Intent screenOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(app.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The card's overlay window. */
    private static View card(Activity activity) {
        // Walks the views added to the activity's window manager from newest to oldest and returns
        // the first that holds tv_rain_probability, so the latest card wins; null when no such
        // window exists.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).findViewById(R.id.tv_rain_probability) != null) return views.get(i);
        }
        return null;
    }

    @Test
    public void screenOnShowsCardAndMoreDetailsOpensApp() {
        Intent started = screenOn();
        // The broadcast must start DailyNewsDIalogActivity, and its intent is reused to build that
        // activity so whatever the receiver put in it reaches the card.
        assertEquals(DailyNewsDIalogActivity.class.getName(), started.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(DailyNewsDIalogActivity.class, started).setup().get();
        View card = card(activity);
        // The card is 320 dp wide in pixels, rounded: density 1.0 gives 320 px and 1.5 gives 480.
        assertEquals(Math.round(320 * app.getResources().getDisplayMetrics().density), card.getWidth());
        assertEquals("68", WidgetsTest.text(card, R.id.tvTemperature));
        assertEquals("75", WidgetsTest.text(card, R.id.tvMaxTemperature));
        assertEquals("60", WidgetsTest.text(card, R.id.tvMinTemperature));
        // Only the ending percentage is fixed, and the whole rain text serves as the failure
        // message when it does not match.
        assertTrue(WidgetsTest.text(card, R.id.tv_rain_probability), WidgetsTest.text(card, R.id.tv_rain_probability).endsWith(" 40%"));

        // More details must both start MainActivity and finish the card, so the overlay does not
        // stay above the app.
        card.findViewById(R.id.btn_more_details).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The card's settings link opens the drawer, whose daily-news switch turns the card off. */
    @Test
    public void settingsLinkOpensDrawerWhereTheSwitchTurnsTheCardOff() {
        // The home page built below fetches from the test server, so the server is started first.
        TestSupport.startServer();
        Activity activity = Robolectric.buildActivity(DailyNewsDIalogActivity.class, screenOn()).setup().get();
        // The settings link starts MainActivity; that intent is taken from the next started
        // activity once the cache is filled.
        card(activity).findViewById(R.id.tv_link_app_settings).performClick();
        // The home page needs a whole forecast, which the card's own cache entry lacks.
        ApplicationModules.getInstants().saveWeatherData(app, WidgetsTest.PLACE_ID, new Gson().fromJson(LockScreenTest.CACHED, WeatherEntity.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        View dailyNewsRow = main.findViewById(R.id.ll_daily_weather_news);
        // Polls for up to 5 seconds, advancing the looper clock 100 ms each round, until the
        // daily-news row is really on screen; isShown stays false while the closed drawer hides
        // it.
        assertTrue(TestSupport.idleUntil(() -> {
            shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Drawing runs the drawer's slide-in, as the screen's frames do.
            main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
            return dailyNewsRow.isShown();
        }, 5000));
        ToggleButton dailyNews = main.findViewById(R.id.tg_daily_weather_news);
        // The switch mirrors the enabled preference, which is on since the card was shown; one
        // click turns both the switch and the preference off.
        assertTrue(dailyNews.isChecked());
        dailyNews.performClick();
        assertFalse(NewsPreferences.isDailyNewsEnabled(app));
    }

    @Test
    public void cardSwitchedOffShowsNothing() {
        NewsPreferences.setDailyNewsEnabled(app, false);
        // With daily news off, screen-on starts no activity at all.
        assertNull(screenOn());
    }

    @Test
    public void withoutOverlayPermissionNoCardAndCardSwitchedOff() {
        // With overlays refused, screen-on shows nothing and also switches the daily news
        // preference off.
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(screenOn());
        assertFalse(NewsPreferences.isDailyNewsEnabled(app));
        // A card started all the same closes at once instead of leaving an empty screen.
        assertTrue(Robolectric.buildActivity(DailyNewsDIalogActivity.class).create().get().isFinishing());
    }

    @Test
    public void getDataServiceBringsFreshWeatherIntoOpenCard() throws Exception {
        TestSupport.startServer();
        // Overwrites the saved place with -40 and an update two hours old, so the card opens on
        // -40 and a changed temperature can only come from a new fetch.
        WidgetsTest.savePlace(app, -40.0, System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        Activity activity = Robolectric.buildActivity(DailyNewsDIalogActivity.class).setup().get();
        assertEquals("-40", WidgetsTest.text(card(activity), R.id.tvTemperature));

        JobIntentService service = Robolectric.buildService(GetDataService.class).create().get();
        // onHandleWork is protected in JobIntentService, so it is called through reflection on the
        // service instance, running the fetch without scheduling a job.
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent());
        // Waits up to 10 seconds for the already open card to leave -40, which needs the new data
        // to reach a card that is on screen.
        assertTrue(TestSupport.idleUntil(() -> !"-40".equals(WidgetsTest.text(card(activity), R.id.tvTemperature)), 10000));
        WeatherEntity fresh = ApplicationModules.getInstants().getWeatherData(app, WidgetsTest.PLACE_ID);
        // The card must show the newly stored temperature rounded, for example 51.6 shown as "52".
        assertEquals("" + Math.round(fresh.getCurrently().getTemperature()), WidgetsTest.text(card(activity), R.id.tvTemperature));
    }
}
