/*
 * Tests the hourly detail of a single day under Robolectric, with the local test server standing
 * in for the weather service. Each test opens MainActivity, then either taps a day in the day list
 * of a page or shows a HourlyWeatherFragment directly. It then reads the detail's ListView rows
 * and chart through shownHours. That helper waits for the adapter, counts the rows after the
 * headers and checks the chart against the row temperatures. Hourly weather is cached under
 * "<epoch seconds>_<lat,lng>" keys. The tests plant entries under such keys before launch, to
 * check clearing and offline reuse.
 */
package com.jaldafen.weather.live.forecast;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.jaldafen.weather.live.forecast.adapter.AddressPagerAdapter;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.fragments.HourlyWeatherFragment;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.location.Geometry;
import com.jaldafen.weather.live.forecast.models.location.Location;
import com.jaldafen.weather.live.forecast.models.weather.DataHour;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A day's hourly detail: opened from the daily list, its hours, its chart, Back. */
@RunWith(RobolectricTestRunner.class)
public class HourlyWeatherTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The server must be up before launch, because the first page fetches its weather from it.
        TestSupport.startServer();
        TestSupport.setOnline(true);
        Address hanoi = new Address("Hanoi, Vietnam", false);
        hanoi.setGeometry(new Geometry(new Location(21.0285, 105.8542)));
        Preference.saveAddressList(context, new ArrayList<>(Collections.singletonList(hanoi)));
    }

    private static void idle() {
        // Advances the looper clock by 500 ms, running every task that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits for the detail's rows and returns its list, after checking the chart against the rows. */
    private static ListView shownHours(MainActivity main, int expectedHours) {
        // MainActivity holds the fragment it opened for the tapped day in this field.
        HourlyWeatherFragment detail = main.dayDetailFragment;
        // Waits up to 15 s for the detail's view and the list adapter to appear.
        assertTrue(TestSupport.idleUntil(() -> detail.getView() != null
                && ((ListView) detail.getView().findViewById(R.id.lvHour)).getAdapter() != null, 15000));
        ListView hours = detail.getView().findViewById(R.id.lvHour);
        // The adapter count includes header views, so they are subtracted to get the number of
        // hours.
        assertEquals(expectedHours, hours.getAdapter().getCount() - hours.getHeaderViewsCount());
        LineData chart = ((LineChart) hours.findViewById(R.id.chart_hour)).getData();
        int[] shown = new int[expectedHours];
        int lowest = Integer.MAX_VALUE;
        for (int i = 0; i < expectedHours; i++) {
            // Rows are built from the adapter rather than read from children, because a ListView
            // has child views only for the rows laid out on screen.
            View row = hours.getAdapter().getView(i + hours.getHeaderViewsCount(), null, hours);
            shown[i] = Integer.parseInt(((TextView) row.findViewById(R.id.tvTemperature)).getText().toString());
            lowest = Math.min(lowest, shown[i]);
        }
        for (int i = 0; i < expectedHours; i++) {
            // Each chart value must equal the row temperature minus the lowest one. For example,
            // rows of 20, 22 and 21 must chart as 0, 2 and 1.
            assertEquals(shown[i] - lowest, chart.a(1).getValues().get(i).getY(), 0f);
        }
        return hours;
    }

    @Test
    public void tappingTwoDaysOpensEachDaysOwnHoursAndBackReturnsToThePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // Page 1 must become the current page before its day list is read.
        assertTrue(TestSupport.idleUntil(() -> pager.getAdapter() != null && pager.getCurrentItem() == 1, 15000));
        View page = ((AddressPagerAdapter) pager.getAdapter()).getItem(1).getView();
        RecyclerView days = page.findViewById(R.id.rvDay);
        // More than two days are needed so that positions 1 and 2 can both be tapped.
        assertTrue(TestSupport.idleUntil(() -> days.getAdapter() != null && days.getAdapter().getItemCount() > 2, 20000));
        // This is the cached weather for the page's place, used to check the times and
        // temperatures of the detail.
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, "21.0285,105.8542");

        for (int day = 1; day <= 2; day++) {
            idle();
            days.findViewHolderForAdapterPosition(day).itemView.findViewById(R.id.tvDayItem).performClick();
            ListView hours = shownHours(main, 24);
            // Every hour must fall within the tapped day: [dayStart, dayStart + 86400) seconds.
            long dayStart = weather.getDaily().getData().get(day).getTime();
            for (int i = 0; i < 24; i++) {
                DataHour hour = (DataHour) hours.getAdapter().getItem(i + hours.getHeaderViewsCount());
                assertTrue(hour.getTime() >= dayStart && hour.getTime() < dayStart + 24 * 3600);
                View row = hours.getAdapter().getView(i + hours.getHeaderViewsCount(), null, hours);
                // Rows show Celsius, since Fahrenheit is off by default; the cached hour is in
                // Fahrenheit and is converted and rounded here for comparison.
                assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))),
                        ((TextView) row.findViewById(R.id.tvTemperature)).getText().toString());
            }

            main.onBackPressed();
            idle();
            // Back must remove the detail fragment and show the pager again.
            assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
            assertEquals(View.VISIBLE, pager.getVisibility());
        }
    }

    /** Two places' same day each get their own hours, cached under place and time. */
    @Test
    public void twoPlacesSameDayShowTheirOwnHoursAndEndedDaysAreCleared() {
        Preference.saveAddressList(context, new ArrayList<>(Arrays.asList(
                TestSupport.place("Rome", 41.9028, 12.4964), TestSupport.place("Madrid", 40.4168, -3.7038))));
        // With the current-location entry turned off, the pages hold only the two saved places.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        // A key dated three days back: now in seconds minus 3 × 86400.
        String ended = (System.currentTimeMillis() / 1000 - 3 * 86400) + "_41.9028,12.4964";
        ApplicationModules.getInstants().saveWeatherData(context, ended, new WeatherEntity());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        assertTrue(TestSupport.idleUntil(() -> pager.getAdapter() != null && pager.getCurrentItem() == 1, 15000));
        // The launch must have removed the entry for the ended day.
        assertNull(ApplicationModules.getInstants().getWeatherData(context, ended));

        // Indexed by pager item, so index 0 is never used.
        long[][] firstHours = new long[3][];
        // Visits item 1, then item 2, then item 1 again, so the first item is opened a second
        // time.
        for (int item : new int[]{1, 2, 1}) {
            pager.setCurrentItem(item);
            idle();
            View page = ((AddressPagerAdapter) pager.getAdapter()).getItem(item).getView();
            RecyclerView days = page.findViewById(R.id.rvDay);
            assertTrue(TestSupport.idleUntil(() -> days.getAdapter() != null && days.getAdapter().getItemCount() > 2, 20000));
            idle();
            // Only the first visit to an item is online, so the second visit to item 1 must get
            // its hours from the cache.
            TestSupport.setOnline(firstHours[item] == null);
            days.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tvDayItem).performClick();
            ListView hours = shownHours(main, 24);
            long[] shown = new long[24];
            for (int i = 0; i < 24; i++) {
                // Temperatures are scaled by 100 and rounded, so two decimals compare exactly.
                shown[i] = Math.round(((DataHour) hours.getAdapter().getItem(i + hours.getHeaderViewsCount())).getTemperature() * 100);
            }
            if (firstHours[item] != null) {
                assertArrayEquals(firstHours[item], shown);
            }
            firstHours[item] = shown;
            main.onBackPressed();
            idle();
        }
        // The two places must get different hours on the same day.
        assertFalse(Arrays.equals(firstHours[1], firstHours[2]));
    }

    /** A day with no hours shows no list (and does not crash). */
    @Test
    public void aDayWithFewerThan24HoursOrNoneIsShown() {
        // The start of the next UTC day in seconds. For example, now = 1,000,050,000 gives 11574 ×
        // 86400 + 86400 = 1,000,080,000.
        long day = System.currentTimeMillis() / 1000 / 86400 * 86400 + 86400;
        StringBuilder json = new StringBuilder("{\"timezone\":\"Europe/London\",\"offset\":\"0\",\"currently\":{\"time\":"
                + day + "},\"hourly\":{\"data\":[");
        for (int i = 0; i < 23; i++) {
            // Builds 23 hours, one per 3600 s, with temperatures 40 to 62, so the day is one hour
            // short.
            json.append(i == 0 ? "" : ",").append("{\"time\":").append(day + i * 3600L).append(",\"temperature\":").append(40 + i).append("}");
        }
        WeatherEntity shortDay = WeatherUtils.parseWeatherEntity(json.append("]}}").toString());
        // Saved under the day and the London coordinates, so the detail finds it without the
        // server.
        ApplicationModules.getInstants().saveWeatherData(context, day + "_51.5074,-0.1278", shortDay);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        main.dayDetailFragment = HourlyWeatherFragment.newInstance("London", "Europe/London", 51.5074, -0.1278, day);
        main.showFragment(main.dayDetailFragment, true);

        // All 23 hours are shown, with no padding to 24.
        shownHours(main, 23);

        main.onBackPressed();
        idle();
        long next = day + 86400;
        // The next day is saved with an empty hourly array.
        ApplicationModules.getInstants().saveWeatherData(context, next + "_51.5074,-0.1278", WeatherUtils.parseWeatherEntity(
                "{\"offset\":\"0\",\"currently\":{\"time\":" + next + "},\"hourly\":{\"data\":[]}}"));
        main.dayDetailFragment = HourlyWeatherFragment.newInstance("London", "Europe/London", 51.5074, -0.1278, next);
        main.showFragment(main.dayDetailFragment, true);
        idle();
        // A day with no hours hides the list instead of failing.
        assertEquals(View.GONE, main.dayDetailFragment.getView().findViewById(R.id.lvHour).getVisibility());
    }
}
