/*
 * Checks the home-screen widgets under Robolectric. Each test saves a place, and optionally cached
 * weather, into preferences, then creates widgets through the shadow AppWidgetManager and reads
 * the rendered TextViews back. Refresh tests run a widget JobIntentService's work directly. They
 * then poll with TestSupport.idleUntil until the widget text or the WidgetRefreshTracker failure
 * set changes. setUp clears that static failure set, marks the device online and turns the
 * Fahrenheit setting on, so each test starts from the same state. Network tests get their weather
 * answers from TestSupport.startServer.
 */
package com.jaldafen.weather.live.forecast;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.location.Geometry;
import com.jaldafen.weather.live.forecast.models.location.Location;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.network.RequestType;
import com.jaldafen.weather.live.forecast.network.WeatherListener;
import com.jaldafen.weather.live.forecast.service.WidgetService;
import com.jaldafen.weather.live.forecast.service.WidgetTransService;
import com.jaldafen.weather.live.forecast.widgets.KWidgetProvider;
import com.jaldafen.weather.live.forecast.widgets.NewWidgetProviderTrans;
import com.jaldafen.weather.live.forecast.widgets.WidgetProvider;
import com.jaldafen.weather.live.forecast.widgets.WidgetProviderTrans;
import com.jaldafen.weather.live.forecast.widgets.WidgetRefreshTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import weatherproxy.WeatherProxyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Cache key for Hanoi's weather: the same latitude and longitude as the Location saved in
     * savePlace, joined by a comma, and the id the widget services are asked to refresh.
     */
    static final String PLACE_ID = "21.0285,105.8542";
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // createWidget on this shadow runs the provider's update, and getViewFor returns the views
        // that update applied.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // failedAddressIds is static and outlives a single test, so a failure recorded by one test
        // would otherwise show up in the next.
        WidgetRefreshTracker.failedAddressIds.clear();
        TestSupport.setOnline(true);
        // With this setting the test expects the cached 68.4 to appear rounded as 68°, with no
        // unit conversion.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
    }

    /** Saves Hanoi as the only place, with this cached weather (none when temperature is null). */
    static void savePlace(Application app, Double temperature, long updatedTime) {
        // The address list is replaced with this single entry and current-location mode is turned
        // off, so the widgets have only Hanoi to show. The JSON is parsed with Gson into a
        // WeatherEntity before saving. updatedTime lets callers make the cache look fresh or old.
        Address hanoi = new Address("Hanoi, Vietnam", false);
        hanoi.setGeometry(new Geometry(new Location(21.0285, 105.8542)));
        Preference.saveAddressList(app, Collections.singletonList(hanoi));
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        // A null temperature leaves no cached weather, so the widget has nothing to show but the
        // outcome of its refresh.
        if (temperature != null) {
            ApplicationModules.getInstants().saveWeatherData(app, PLACE_ID, new Gson().fromJson("{\"timezone\":\"Asia/Ho_Chi_Minh\","
                    + "\"offset\":\"7\",\"updatedTime\":" + updatedTime + ",\"currently\":{\"temperature\":" + temperature
                    + ",\"summary\":\"Clear\",\"icon\":\"clear-day\",\"windSpeed\":5,\"windBearing\":90,\"precipProbability\":0.4,"
                    + "\"precipType\":\"rain\"},\"daily\":{\"data\":[{\"temperatureMax\":75.2,\"temperatureMin\":59.6}]}}", WeatherEntity.class));
        }
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // layout has no view with that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs one work item of a widget service as its job would. */
    private void runWork(Class<? extends JobIntentService> service) throws Exception {
        // create() runs the service's onCreate. onHandleWork is protected, so it is reached by
        // reflection; the Method looked up on JobIntentService dispatches to the subclass override
        // when invoked.
        JobIntentService s = Robolectric.buildService(service).create().get();
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // These extras ask for a refresh of PLACE_ID, the id savePlace stores the weather under.
        work.invoke(s, new Intent().putExtra("WIDGET_REFRESH", true).putExtra("ADDRESS_ENTITY_ID", PLACE_ID));
    }

    @Test
    public void eachProviderShowsFirstPlaceTemperature() {
        // The current time makes the cache fresh, so every provider should render it directly.
        savePlace(app, 68.4, System.currentTimeMillis());
        for (Class<? extends AppWidgetProvider> provider : Arrays.asList(WidgetProvider.class, WidgetProviderTrans.class,
                NewWidgetProviderTrans.class, KWidgetProvider.class)) {
            // All four providers use the same layout, and each must show 68° and the address name;
            // the provider's simple name labels a failing assertion.
            int id = widgets.createWidget(provider, R.layout.widget_weather);
            assertEquals(provider.getSimpleName(), "68°", text(widgets.getViewFor(id), R.id.tv_widget_temperature));
            assertEquals("Hanoi, Vietnam", text(widgets.getViewFor(id), R.id.tv_widget_address));
        }
    }

    @Test
    public void oldWeatherRefreshedThroughWidgetServiceIsShown() throws Exception {
        TestSupport.startServer();
        // The cache is two hours old: now minus 7,200,000 ms. A refreshed answer should not render
        // as -40°, so any change in the text shows the refresh arrived.
        savePlace(app, -40.0, System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        int id = widgets.createWidget(WidgetProviderTrans.class, R.layout.widget_weather);
        // Before the refresh runs, the widget shows the stale cached value.
        assertEquals("-40°", text(widgets.getViewFor(id), R.id.tv_widget_temperature));

        runWork(WidgetTransService.class);
        // Polls for up to 10 seconds until the text changes. The expected value is then read back
        // from the refreshed cache and rounded as the widget rounds it, e.g. 21.6 gives 22°.
        assertTrue(TestSupport.idleUntil(() -> !"-40°".equals(text(widgets.getViewFor(id), R.id.tv_widget_temperature)), 10000));
        WeatherEntity fresh = ApplicationModules.getInstants().getWeatherData(app, PLACE_ID);
        assertEquals(Math.round(fresh.getCurrently().getTemperature()) + "°", text(widgets.getViewFor(id), R.id.tv_widget_temperature));
    }

    @Test
    public void failedRefreshReachesThePlacesWidget() throws Exception {
        WeatherProxyServer server = TestSupport.startServer();
        // Renaming the query parameter from param= to nothing= leaves the request without its
        // parameter, and the test expects the refresh to fail. The finally block calls
        // TestSupport.startServer again, as setUp does for the next test.
        System.setProperty("weather.proxy.url", server.proxyUrl().replace("param=", "nothing="));
        try {
            savePlace(app, null, 0);
            int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_weather);
            runWork(WidgetService.class);
            // The failure must first be recorded in WidgetRefreshTracker for this place.
            assertTrue(TestSupport.idleUntil(() -> WidgetRefreshTracker.failedAddressIds.contains(PLACE_ID), 10000));
            // The condition never holds, so this just idles for 300 ms, letting the widget update
            // that follows the failure be applied before the summary text is read.
            TestSupport.idleUntil(() -> false, 300);
            assertEquals(app.getString(R.string.network_not_found), text(widgets.getViewFor(id), R.id.tv_widget_summary));
        } finally {
            TestSupport.startServer();
        }
    }

    /** Hands a widget service weather results for two places while the first parse is still queued. */
    private void twoResultsTogether(Class<? extends JobIntentService> service, String first, String second) {
        // Widget services implement WeatherListener, so results can be handed to them as the
        // request layer would.
        WeatherListener listener = (WeatherListener) Robolectric.buildService(service).create().get();
        CountDownLatch queued = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, and this task blocks until the latch opens.
        // Work queued there by the first onSuccess therefore waits while the second onSuccess
        // arrives. The finally block opens the latch even if onSuccess throws, so the executor is
        // not left blocked.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                queued.await();
            } catch (InterruptedException e) {
            }
        });
        try {
            // The third argument is the place id the result belongs to; the two results carry
            // different temperatures.
            listener.onSuccess(RequestType.WEATHER_REQUEST, "{\"timezone\":\"UTC\",\"currently\":{\"temperature\":50}}", first);
            listener.onSuccess(RequestType.WEATHER_REQUEST, "{\"timezone\":\"UTC\",\"currently\":{\"temperature\":60}}", second);
        } finally {
            queued.countDown();
        }
    }

    @Test
    public void resultsForTwoPlacesArrivingTogetherAreBothSaved() {
        // Both services are checked, each with its own pair of places, and each of the four ids
        // must end up cached within 5 seconds.
        twoResultsTogether(WidgetService.class, "41.9,12.5", "40.4,-3.7");
        twoResultsTogether(WidgetTransService.class, "48.9,2.4", "52.5,13.4");
        for (String id : Arrays.asList("41.9,12.5", "40.4,-3.7", "48.9,2.4", "52.5,13.4")) {
            assertTrue(id, TestSupport.idleUntil(() -> ApplicationModules.getInstants().getWeatherData(app, id) != null, 5000));
        }
    }

    @Test
    public void noPlaceShowsEmptyState() {
        // Nothing is saved before this widget is created, so the provider has no place to show and
        // must make its empty-state view visible.
        int id = widgets.createWidget(KWidgetProvider.class, R.layout.widget_weather);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.tv_widget_empty).getVisibility());
    }
}
