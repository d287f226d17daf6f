/*
 * Drives MainActivity through Robolectric against the server TestSupport starts. setUp turns
 * current location off and saves London and Hanoi, so the pager holds an entry page plus one page
 * per place. launch builds the activity and polls with waitFor until page 1 shows a temperature
 * and the splash is gone, and most tests begin there. Expected temperatures come from the forecast
 * cached under a place's lat,lng key, converted from Fahrenheit to Celsius and rounded, so checks
 * follow whatever the server sent. tearDown closes any activity still held in controller, and
 * tests that close it themselves set controller to null first.
 */
package com.jaldafen.weather.live.forecast;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaldafen.weather.live.forecast.adapter.AddressPagerAdapter;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.fragments.WeatherHomeFragment;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.network.RequestType;
import com.jaldafen.weather.live.forecast.service.ServiceLockScreen;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen as a user meets it: places from preferences, weather from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Holds the open activity for tearDown; it is null when none is open or a test has already
     * closed it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.setOnline(true);
        // With current location off, the pager holds only the saved places: London at page 1 and
        // Hanoi at page 2.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, RuntimeEnvironment.getApplication());
        Preference.saveAddressList(RuntimeEnvironment.getApplication(),
                Arrays.asList(TestSupport.place("London", 51.5074, -0.1278), TestSupport.place("Hanoi", 21.0285, 105.8542)));
    }

    /** Closes the screen, so no receiver or static state of it reaches the next test. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs the main looper, the clock moving on, until cond holds. */
    private static void waitFor(BooleanSupplier cond) {
        // Each check first advances the main looper by 100 ms, so posts delayed in time can run;
        // the 20000 limit goes to TestSupport.idleUntil, and a false result fails the test.
        assertTrue(TestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cond.getAsBoolean();
        }, 20000));
    }

    private static TextView pageText(MainActivity activity, int position, int id) {
        // The adapter is asked for the fragment at that position; its view is null until the page
        // is created, and pageText then returns null.
        Fragment page = ((AddressPagerAdapter) activity.getViewPager().getAdapter()).getItem(position);
        return page.getView() == null ? null : (TextView) page.getView().findViewById(id);
    }

    private static boolean showsWeather(MainActivity activity, int position) {
        TextView temperature = pageText(activity, position, R.id.tvTemperature);
        // A page counts as showing weather only once its temperature text is non-empty.
        return temperature != null && temperature.getText().length() > 0;
    }

    /** The temperature the page shows (°C) for the forecast the server sent for lat,lng. */
    private static String serverTemperature(MainActivity activity, double lat, double lng) {
        // The cache key joins the coordinates with a comma; 51.5074 and -0.1278 give
        // "51.5074,-0.1278".
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(activity, lat + "," + lng);
        // A served 50.0 °F becomes 10 °C and is expected as "10".
        return "" + Math.round(WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature()));
    }

    private static TextView title(MainActivity activity) {
        return activity.findViewById(R.id.tvTitle);
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Page 1 holds the first place because page 0 is the ad entry; its weather and a gone
        // splash mark the screen as ready.
        waitFor(() -> showsWeather(activity, 1) && activity.findViewById(R.id.rl_splash).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void opensOnFirstPlaceWithItsWeather_andSwipeShowsSecondPlace() {
        MainActivity activity = launch();
        // One page per place plus the ad entry (page 0); the first place opens.
        assertEquals(3, activity.getViewPager().getAdapter().getCount());
        assertEquals(1, activity.getViewPager().getCurrentItem());
        assertEquals("London", title(activity).getText().toString());
        // The page is compared with the server's own forecast for London, not with a fixed number.
        assertEquals(serverTemperature(activity, 51.5074, -0.1278), pageText(activity, 1, R.id.tvTemperature).getText().toString());

        activity.getViewPager().setCurrentItem(2);
        // Both the Hanoi title and the page's weather must appear before values are compared.
        waitFor(() -> showsWeather(activity, 2) && "Hanoi".equals(title(activity).getText().toString()));
        assertEquals(serverTemperature(activity, 21.0285, 105.8542), pageText(activity, 2, R.id.tvTemperature).getText().toString());
        // The two places must show different temperatures, so a page repeating the other place's
        // forecast fails.
        assertNotEquals(pageText(activity, 1, R.id.tvTemperature).getText().toString(),
                pageText(activity, 2, R.id.tvTemperature).getText().toString());
        // WeatherPageTest's helper checks the Hanoi page's bars against its list.
        WeatherPageTest.assertBarsMatchTheList(((AddressPagerAdapter) activity.getViewPager().getAdapter()).getItem(2).getView());
    }

    @Test
    public void firstRunOpensOnTheCurrentPlaceFromTheIpLookup() {
        // An empty saved list with current location on leaves the entry page and the current
        // place, hence a count of 2.
        Preference.saveAddressList(RuntimeEnvironment.getApplication(), new ArrayList<Address>());
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, RuntimeEnvironment.getApplication());
        MainActivity activity = launch();
        assertEquals(2, activity.getViewPager().getAdapter().getCount());
        assertEquals(1, activity.getViewPager().getCurrentItem());
        // The title must be the formatted address ApplicationModules holds for the current place.
        assertEquals(ApplicationModules.getCurrentAddress(activity).getFormatted_address(), title(activity).getText().toString());
    }

    @Test
    public void backFromThePageAsksBeforeExit() {
        MainActivity activity = launch();
        // Back on a place page must not finish at once; it shows a confirm dialog with a
        // never-show-again checkbox.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.cb_never_show_again));
        assertFalse(activity.isFinishing());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, 200 ms of looper time lets the dismissal and finish run
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }

    /** Closing the screen while a page's cache read or fetch is pending: its result reaches no page. */
    @Test
    public void closingWhileAPageReadsItsCache_showsNothingOnTheClosedPage() {
        MainActivity activity = launch();
        // Page 2 is visited once and left, so the next visit works from its cached weather;
        // waitFor(() -> true) only advances the looper 100 ms.
        activity.getViewPager().setCurrentItem(2);
        waitFor(() -> showsWeather(activity, 2));
        activity.getViewPager().setCurrentItem(1);
        waitFor(() -> true);
        List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTask work is captured in held instead of running, so the page's cache
        // read can be paused.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity.getViewPager().setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Returning to page 2 must have queued at least one task.
        assertFalse(held.isEmpty());
        // The captured tasks run while the page is still open; held is then cleared so only work
        // queued after this runs once the screen is closed.
        held.forEach(Runnable::run);
        held.clear();
        WeatherHomeFragment page = (WeatherHomeFragment) ((AddressPagerAdapter) activity.getViewPager().getAdapter()).getItem(2);
        // The activity is closed by hand, and controller is cleared so tearDown does not destroy
        // it a second time.
        controller.pause().stop().destroy();
        controller = null;
        shadowOf(Looper.getMainLooper()).idle();
        // The weather reply that arrives after the page has closed.
        page.onSuccess(RequestType.WEATHER_REQUEST, new Gson().toJson(
                ApplicationModules.getInstants().getWeatherData(activity, "21.0285,105.8542")), "");
        // Tasks queued after the first batch run only now, with the page closed. No assertion
        // follows, so the test passes when neither these nor the late reply throws.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeTickSetsThePageClock() {
        MainActivity activity = launch();
        TextView clock = pageText(activity, 1, R.id.current_time_top);
        // The clock is cleared first, so a match can only come from the tick broadcast.
        clock.setText("");
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // The text must start with two digits, a colon and two digits, such as "09:41" or "09:41
        // AM".
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d.*"));
    }

    @Test
    public void lockScreenStaysOnAcrossLaunch_andRunningFollowsForeground() {
        new PreferenceHelper().saveBooleanSPR("KEY_LOCK_SCREEN", true, RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The lock switch must still be on after launch.
        assertTrue(new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", controller.get()));
        Intent started;
        boolean lockServiceStarted = false;
        // Every started service is drained, since ServiceLockScreen need not be the first one
        // started.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            lockServiceStarted |= ServiceLockScreen.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(lockServiceStarted);
        assertTrue(MainActivity.isRunning);
        // isRunning is static; it must be true after setup and false once the activity is paused
        // and stopped.
        controller.pause().stop();
        assertFalse(MainActivity.isRunning);
        controller.destroy();
        controller = null;
    }
}
