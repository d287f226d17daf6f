/*
 * Exercises the place list, MyLocationActivity, and its search screen, SearchLocationActivity, by
 * handing results between Robolectric activities. search clicks add, builds the search from the
 * started intent, types a name and searches, and returns its result to the list only if the search
 * finished. returnTo passes the list's result on to MainActivity the same way, after which
 * pageTitle moves the pager and reads the toolbar title. Places are checked both on screen and
 * through Preference.getAddressList, and fetched forecasts through the cache keyed by lat,lng.
 */
package com.jaldafen.weather.live.forecast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldafen.weather.live.forecast.activities.MyLocationActivity;
import com.jaldafen.weather.live.forecast.activities.SearchLocationActivity;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My locations: add by name, choose, delete, and the rules that keep a place to show. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationsTest {
    /**
     * The application context reads the same preferences the activities write.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Name searches and weather fetches go to this server, so it runs before any activity
        // opens.
        TestSupport.startServer();
        TestSupport.setOnline(true);
    }

    private static void idle() {
        // Each call advances the main looper by 500 ms of time, running any posts due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the search from the list, searches the name and hands the search's result back. */
    private static SearchLocationActivity search(MyLocationActivity list, String name) {
        // The toast is reset first, so a toast from an earlier search can neither end this wait
        // nor satisfy a later check.
        ShadowToast.reset();
        list.findViewById(R.id.ll_add_location).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The search is built from the intent the list started, which is also the request its
        // result is matched to.
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.et_place_name)).setText(name);
        search.findViewById(R.id.btn_search_location).performClick();
        // Waits up to 10000 for either outcome, a finish on success or a toast on refusal; the
        // wait's own result is not checked.
        TestSupport.idleUntil(() -> search.isFinishing() || ShadowToast.getLatestToast() != null, 10000);
        if (search.isFinishing()) {
            // Only a finished search has a result to hand back; a refused one leaves the list
            // untouched.
            shadowOf(list).receiveResult(intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        }
        return search;
    }

    /** Sends the list's result back to MainActivity as its request 110. */
    private static void returnTo(MainActivity main, Intent listIntent, MyLocationActivity list) {
        // The list's own result code and intent are passed on, so whatever it set on back or on a
        // row click reaches MainActivity.
        shadowOf(main).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
    }

    private static String pageTitle(MainActivity main, int page) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
        // The looper is idled after the page change because the title follows the selected page.
        idle();
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void addingTwoPlacesByNameListsThemAndGivesEachAPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Clicking the toolbar title starts the place list, which the test builds from that
        // started intent.
        main.findViewById(R.id.llTitleToolbar).performClick();
        Intent listIntent = shadowOf(main).getNextStartedActivity();
        MyLocationActivity list = Robolectric.buildActivity(MyLocationActivity.class, listIntent).setup().get();

        search(list, "London");
        search(list, "Paris");

        RecyclerView rows = list.findViewById(R.id.rv_my_location);
        // Two searches must give two rows, and the first stored address must carry the server's
        // full name and coordinates.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("London, England, United Kingdom", Preference.getAddressList(context).get(0).getFormatted_address());
        assertEquals(51.5074, Preference.getAddressList(context).get(0).getGeometry().getLocation().getLat(), 1e-9);
        list.onBackPressed();
        // Back from the list must set RESULT_OK before the result is handed to MainActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        returnTo(main, listIntent, list);

        ViewPager pager = main.findViewById(R.id.pager);
        int pages = pager.getAdapter().getCount();
        // Added places take the last pages in order, so Paris is the final page and London the one
        // before it.
        assertEquals("Paris, Ile-de-France, France", pageTitle(main, pages - 1));
        assertEquals("London, England, United Kingdom", pageTitle(main, pages - 2));
        // Each page's fetch stores its forecast under the place's lat,lng key; both must arrive
        // within 20000.
        assertTrue(TestSupport.idleUntil(() -> weatherOf("51.5074,-0.1278") != null && weatherOf("48.8566,2.3522") != null, 20000));
        // The stored forecast keeps the latitude as a string, "48.8566" for Paris.
        assertEquals("48.8566", weatherOf("48.8566,2.3522").getLatitude());
    }

    private WeatherEntity weatherOf(String placeKey) {
        return ApplicationModules.getInstants().getWeatherData(context, placeKey);
    }

    @Test
    public void choosingAPlaceReturnsItAndOpensItsPage() {
        Preference.saveAddressList(context, new ArrayList<>(Arrays.asList(
                TestSupport.place("London, England, United Kingdom", 51.5074, -0.1278), TestSupport.place("Paris, Ile-de-France, France", 48.8566, 2.3522))));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.llTitleToolbar).performClick();
        Intent listIntent = shadowOf(main).getNextStartedActivity();
        MyLocationActivity list = Robolectric.buildActivity(MyLocationActivity.class, listIntent).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_my_location);
        // Clicking row 1, Paris, must finish the list with that place's formatted address as
        // KEY_FORMATTED_ADDRESS.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();

        assertTrue(list.isFinishing());
        assertEquals("Paris, Ile-de-France, France", shadowOf(list).getResultIntent().getStringExtra("KEY_FORMATTED_ADDRESS"));
        returnTo(main, listIntent, list);
        // Once the result arrives, MainActivity's title must show the chosen place.
        assertEquals("Paris, Ile-de-France, France", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void deletingASelectedPlaceRemovesIt() {
        Preference.saveAddressList(context, new ArrayList<>(Arrays.asList(
                TestSupport.place("London, England, United Kingdom", 51.5074, -0.1278), TestSupport.place("Paris, Ile-de-France, France", 48.8566, 2.3522))));
        // Built without an intent, since this test never returns to MainActivity.
        MyLocationActivity list = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_my_location);

        assertEquals(View.VISIBLE, list.findViewById(R.id.iv_edit_location).getVisibility());
        // The edit icon switches the list to edit mode, where the delete icon appears and a row
        // click selects that row for deletion.
        list.findViewById(R.id.iv_edit_location).performClick();
        idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.iv_delete_location).getVisibility());
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewById(R.id.iv_delete_location).performClick();
        idle();

        assertEquals(1, rows.getAdapter().getItemCount());
        // The deletion must reach both the adapter and the stored list, leaving Paris alone.
        assertEquals(1, Preference.getAddressList(context).size());
        assertEquals("Paris, Ile-de-France, France", Preference.getAddressList(context).get(0).getFormatted_address());
        list.onBackPressed();
        // On back, the result must carry KEY_ADDRESS_LIST_BE_CHANGED.
        assertTrue(shadowOf(list).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }

    @Test
    public void anEmptyOrUnknownNameAddsNothingAndSaysSo() {
        MyLocationActivity list = Robolectric.buildActivity(MyLocationActivity.class).setup().get();

        // A name of only spaces counts as empty and must give msg_enter_place_name.
        SearchLocationActivity empty = search(list, "  ");
        assertEquals(context.getString(R.string.msg_enter_place_name), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());

        // A name the server does not find gives msg_place_not_found; neither search finishes, so
        // nothing is handed back.
        SearchLocationActivity unknown = search(list, "Atlantis");
        assertEquals(context.getString(R.string.msg_place_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(unknown.isFinishing());
        // No place was ever saved, so the stored list is still null rather than empty.
        assertNull(Preference.getAddressList(context));
    }

    @Test
    public void currentLocationOffWithNoSavedPlaceIsRefused() {
        // Current location is on and no place is saved, so it is the only place to show.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        MyLocationActivity list = Robolectric.buildActivity(MyLocationActivity.class).setup().get();

        // Turning current location off would leave nothing to show, so back is refused with a
        // toast and the list stays open.
        list.findViewById(R.id.tg_current_location).performClick();
        list.onBackPressed();

        assertFalse(list.isFinishing());
        assertEquals(context.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());
    }
}
