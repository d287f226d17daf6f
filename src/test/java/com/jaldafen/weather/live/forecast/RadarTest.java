/*
 * Drives RadarActivity under Robolectric. The home page opens it for the shown place and gets that
 * place back as a result. The layer drop-down changes the map and saves the choice, the drop-down
 * is refused offline, and a second page load keeps the map visible. The map is a WebView whose
 * loads are read from its shadow's last loaded URL. openRadar and tap both run the main looper, so
 * posted work has finished before anything is asserted.
 */
package com.jaldafen.weather.live.forecast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jaldafen.weather.live.forecast.activities.radar.RadarActivity;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The radar screen: opened from the home page, its layer drop-down, and offline. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    /**
     * Fixed start of each first map load; the coordinates, the overlay and, for some layers, a
     * metric follow it as query parameters.
     */
    private static final String MAP = "https://radar.weather-app.example/en/radar-mobile?";
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.startServer();
        TestSupport.setOnline(true);
    }

    private static RadarActivity openRadar(Intent intent) {
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        // Runs work posted during setup, such as the map load, before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return radar;
    }

    /** Taps a view; the looper then runs, which re-arms butterknife's shared click guard. */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String mapUrl(Activity radar) {
        return shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getLastLoadedUrl();
    }

    private static String layerTitle(Activity radar) {
        return ((TextView) radar.findViewById(R.id.tv_type_radar)).getText().toString();
    }

    @Test
    public void opensForEachPlace_withItsCoordinatesAndTheSavedLayer() {
        Preference.saveAddressList(app, Arrays.asList(TestSupport.place("London", 51.5074, -0.1278), TestSupport.place("Hanoi", 21.0285, 105.8542)));
        PreferenceHelper.saveStringSPR("KEY_RADAR_TYPE", "temperature", app);
        // Current location is off, so the saved places sit at pages 1 and 2, as the loop below
        // assumes.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadowHome = shadowOf(home);

        // Row page-1 holds the name and coordinate query of the place at that pager page: page 1
        // is London and page 2 is Hanoi.
        String[][] places = {{"London", "lat=51.5074&lng=-0.1278"}, {"Hanoi", "lat=21.0285&lng=105.8542"}};
        for (int page = 1; page <= 2; page++) {
            // openRadar takes its place from the pager's current page.
            home.getViewPager().setCurrentItem(page);
            home.openRadar();
            ShadowActivity.IntentForResult request = shadowHome.getNextStartedActivityForResult();
            // The radar is started for a result with request code 888, which receiveResult hands
            // back below.
            assertEquals(888, request.requestCode);
            RadarActivity radar = openRadar(request.intent);
            // The saved temperature layer appears as overlay=temp plus a metric parameter, after
            // the place's coordinates.
            assertEquals(MAP + places[page - 1][1] + "&overlay=temp&metric=%C2%B0C", mapUrl(radar));
            assertEquals("Temperature", layerTitle(radar));
            assertEquals(places[page - 1][0], ((TextView) radar.findViewById(R.id.tv_address_radar)).getText().toString());

            // Back on the home screen the place the radar showed is the open page.
            home.getViewPager().setCurrentItem(3 - page);
            // The pager was moved to the other page first (1 to 2, 2 to 1), so only the returned
            // result can bring it back to page.
            shadowHome.receiveResult(request.intent, shadowOf(radar).getResultCode(), shadowOf(radar).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, home.getViewPager().getCurrentItem());
        }
    }

    @Test
    public void pickingAnotherLayer_sendsItToTheMap_isRemembered_andShowsItsTitle() {
        Intent intent = new Intent(app, RadarActivity.class).putExtra("ADDRESS_NAME", "London")
                .putExtra("ADDRESS_LAT", 51.5074).putExtra("ADDRESS_LNG", -0.1278);
        RadarActivity radar = openRadar(intent);
        // With no layer saved, the first load uses rain measured in mm.
        assertTrue(mapUrl(radar).endsWith("&overlay=rain&metric=mm"));
        tap(radar.findViewById(R.id.iv_drop_menu));
        // The rows sit in the first child of the drop-down frame.
        ViewGroup menu = (ViewGroup) ((ViewGroup) radar.findViewById(R.id.fr_drop_menu_radar)).getChildAt(0);
        View clouds = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView title = menu.getChildAt(i).findViewById(R.id.tv_radar_type);
            // Keeps the Clouds row to tap after the loop.
            if ("Clouds".equals(title.getText().toString())) {
                clouds = menu.getChildAt(i);
            }
            // The saved layer is the marked row.
            assertEquals("Rain".equals(title.getText().toString()), menu.getChildAt(i).isSelected());
        }
        // On an already loaded map, the new layer goes in through a javascript call instead of a
        // new page load.
        tap(clouds);
        assertEquals("javascript:W.store.set('overlay', 'clouds')", mapUrl(radar));
        assertEquals("Clouds", layerTitle(radar));
        // Choosing a row also closes the drop-down.
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());

        // A second radar opened with the same intent loads its first URL with the remembered
        // clouds overlay, which carries no metric parameter.
        RadarActivity again = openRadar(intent);
        assertEquals(MAP + "lat=51.5074&lng=-0.1278&overlay=clouds", mapUrl(again));
        assertEquals("Clouds", layerTitle(again));
    }

    @Test
    public void withoutNetwork_theDropDownStaysClosed_andTheMessageShows() {
        TestSupport.setOnline(false);
        // No place extras are needed for this check.
        RadarActivity radar = openRadar(new Intent(app, RadarActivity.class));
        tap(radar.findViewById(R.id.iv_drop_menu));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        // The toast explains why the drop-down did not open.
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoadAfterTheFirstFinishedOne_leavesTheMapShown() {
        RadarActivity radar = openRadar(new Intent(app, RadarActivity.class));
        WebView map = radar.findViewById(R.id.web_view_radar);
        // The client the activity installed, called directly to fake page events.
        WebViewClient client = shadowOf(map).getWebViewClient();
        // The first load, then a redirect or a navigation inside the page.
        for (int load = 0; load < 2; load++) {
            client.onPageStarted(map, mapUrl(radar), null);
            client.onPageFinished(map, mapUrl(radar));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the second finished load the map must still be shown and the progress panel
        // hidden.
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.GONE, radar.findViewById(R.id.rl_progress).getVisibility());
    }
}
