/*
 * Checks a single saved place's weather page inside MainActivity against the weather the app
 * stored for it. It covers every figure in the displayed units, the sun progress, the hourly and
 * daily lists and charts, pull-to-refresh, the more-hours and more-days screens, and the drawer's
 * unit and time-format switches. setUp saves London as the only place with current location off,
 * builds MainActivity and waits until page 1 shows a temperature and the splash is gone. Tests
 * read figures through text, which looks them up in the page fragment's current view. They compare
 * these with stored(), the cached entry under KEY, so they follow whatever the server returned.
 */
package com.jaldafen.weather.live.forecast;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.jaldafen.weather.live.forecast.adapter.AddressPagerAdapter;
import com.jaldafen.weather.live.forecast.custom.view.CircularSeekBar;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.fragments.DailyForecastFragment;
import com.jaldafen.weather.live.forecast.fragments.HourlyForecastFragment;
import com.jaldafen.weather.live.forecast.fragments.HourlyWeatherFragment;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.location.Geometry;
import com.jaldafen.weather.live.forecast.models.location.Location;
import com.jaldafen.weather.live.forecast.models.weather.Currently;
import com.jaldafen.weather.live.forecast.models.weather.DataDay;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One place's weather page, hosted in MainActivity, with its figures from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WeatherPageTest {
    /**
     * Cache key of London's weather: its latitude and longitude joined by a comma.
     */
    private static final String KEY = "51.5074,-0.1278";
    private MainActivity activity;
    /**
     * The page's root view as it was when setUp's wait ended.
     */
    private View page;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.setOnline(true);
        Address london = new Address();
        london.setFormatted_address("London");
        london.setGeometry(new Geometry(new Location(51.5074, -0.1278)));
        // Current location is off, so pager page 1 holds London.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, RuntimeEnvironment.getApplication());
        Preference.saveAddressList(RuntimeEnvironment.getApplication(), Collections.singletonList(london));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the page has a view, shows a temperature and has hidden the splash screen;
        // all three must hold before figures are read.
        waitFor(() -> pageFragment().getView() != null && text(R.id.tvTemperature).length() > 0
                && activity.findViewById(R.id.rl_splash).getVisibility() == View.GONE);
        page = pageFragment().getView();
    }

    private Fragment pageFragment() {
        // Index 1 is the saved London page.
        return ((AddressPagerAdapter) activity.getViewPager().getAdapter()).getItem(1);
    }

    private static void waitFor(BooleanSupplier cond) {
        assertTrue(TestSupport.idleUntil(() -> {
            // Each round also advances the looper clock 500 ms so delayed posts run; the wait
            // gives up after 20 seconds of real time and the assertion fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return cond.getAsBoolean();
        }, 20000));
    }

    private String text(int id) {
        View root = pageFragment().getView();
        // Returns an empty string while the fragment has no view, so waits keep polling instead of
        // throwing.
        return root == null ? "" : ((TextView) root.findViewById(id)).getText().toString();
    }

    private static WeatherEntity stored() {
        return ApplicationModules.getInstants().getWeatherData(RuntimeEnvironment.getApplication(), KEY);
    }

    private static long celsius(double f) {
        // Stored figures are Fahrenheit and the page shows Celsius: 50°F gives 10, and 68.4°F
        // gives 20.2, rounded to 20.
        return Math.round((f - 32) * 5 / 9);
    }

    private String localTime(long unixSeconds, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Formats in the forecast's own zone, not the device's.
        format.setTimeZone(TimeZone.getTimeZone(stored().getTimezone()));
        // Times are Unix seconds, so they are scaled to milliseconds.
        return format.format(new Date(unixSeconds * 1000L));
    }

    private Fragment shownFragment() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static int shownNumber(RecyclerView list, int position, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates and binds a holder for the position directly, so no layout or scrolling is
        // needed to read a row that is off screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        // Drops the degree sign before parsing, so "12°" gives 12; any other text throws
        // NumberFormatException.
        return Integer.parseInt(((TextView) holder.itemView.findViewById(id)).getText().toString().replace("°", ""));
    }

    /** Each day's bar is labelled with the high and low that the daily list shows for it. */
    static void assertBarsMatchTheList(View page) {
        RecyclerView list = page.findViewById(R.id.rvDay);
        RecyclerView bars = page.findViewById(R.id.rvChartDaily);
        // Both adapters are bound at the same index for each day in the daily list.
        for (int day = 0; day < list.getAdapter().getItemCount(); day++) {
            assertEquals(shownNumber(list, day, R.id.tvMaxTemperature), shownNumber(bars, day, R.id.tv_bar_max));
            assertEquals(shownNumber(list, day, R.id.tvMinTemperature), shownNumber(bars, day, R.id.tv_bar_min));
        }
    }

    @Test
    public void pageShowsTheFiguresTheServerComputed() {
        WeatherEntity weather = stored();
        Currently now = weather.getCurrently();
        DataDay today = weather.getDaily().getData().get(0);
        // Current temperature in Celsius, with the unit symbol in a view of its own.
        assertEquals(String.valueOf(celsius(now.getTemperature())), text(R.id.tvTemperature));
        assertEquals("°C", text(R.id.current_temp_unit_symbol));
        assertEquals(celsius(today.getTemperatureMin()) + "°", text(R.id.min_temp_top));
        assertEquals(celsius(today.getTemperatureMax()) + "°", text(R.id.max_temp_top));
        assertEquals(WeatherUtils.translateSummary(now.getSummary(), activity), text(R.id.tvSummary));
        // tvWillHome holds the apparent temperature.
        assertEquals(String.valueOf(celsius(now.getApparentTemperature())), text(R.id.tvWillHome));
        assertEquals(String.valueOf(celsius(now.getDewPoint())), text(R.id.tvDewPoint));
        // Wind speed is stored in mph and shown in km/h: 10 mph gives 16 km/h.
        assertEquals(Math.round(now.getWindSpeed() * 1.609344) + " km/h", text(R.id.tvWindSpeed));
        // Fractions become percentages: 0.73 gives "73%".
        assertEquals(Math.round(now.getHumidity() * 100) + "%", text(R.id.tvHumidity));
        assertEquals(Math.round(now.getCloudCover() * 100) + "%", text(R.id.tvCloudCover));
        assertEquals(Math.round(now.getPrecipProbability() * 100) + "%", text(R.id.tvPreciProbability));
        assertEquals(String.valueOf(now.getUvIndex()), text(R.id.tvUvIndex));
        // Pressure comes from today's daily entry, not from the current conditions.
        assertEquals(Math.round(today.getPressure()) + " hPa", text(R.id.tvPressure));
        // Precipitation intensity in inches, shown in mm with up to six decimals and no trailing
        // zeros: 0.01 gives "0.254 mm".
        assertEquals(new java.text.DecimalFormat("#.######").format(now.getPrecipIntensity() * 25.4) + " mm",
                text(R.id.tvPrecipitation));
        // Sunrise and sunset both use the 24-hour pattern in the forecast's zone.
        assertEquals(localTime(today.getSunriseTime(), "HH:mm"), text(R.id.tvSunrise));
        assertEquals(localTime(today.getSunsetTime(), "HH:mm"), text(R.id.tv_sunset_top));

        // Share of daylight gone, in percent, using integer division: sunrise 6:00, sunset 18:00
        // and now 15:00 give 75.
        long daylight = 100L * (now.getTime() - today.getSunriseTime()) / (today.getSunsetTime() - today.getSunriseTime());
        // Clamped to 0 before sunrise and to 100 after sunset.
        assertEquals(Math.max(0, Math.min(100, daylight)), ((CircularSeekBar) page.findViewById(R.id.sun_progress)).getProgress());

        // The hourly list has 25 rows, and the chart below has 25 points.
        assertEquals(25, ((RecyclerView) page.findViewById(R.id.rvHour)).getAdapter().getItemCount());
        LineChart chart = page.findViewById(R.id.line_chart_hourly);
        assertEquals(25, chart.getData().a(0).getValues().size());
        // Hour 3's temperature is plotted in Celsius; casting the point's y to long truncates it
        // toward zero.
        assertEquals(celsius(weather.getHourly().getData().get(3).getTemperature()),
                (long) chart.getData().a(0).getValues().get(3).getY());
        int days = weather.getDaily().getData().size();
        // The daily list and the bar chart have one row per stored day.
        assertEquals(days, ((RecyclerView) page.findViewById(R.id.rvDay)).getAdapter().getItemCount());
        assertEquals(days, ((RecyclerView) page.findViewById(R.id.rvChartDaily)).getAdapter().getItemCount());
        assertBarsMatchTheList(page);
        // The activity's background follows the current icon.
        assertEquals(WeatherUtils.getBackgroundResource(now.getIcon()), activity.getBackgroundResId());
    }

    @Test
    public void pullingDownFetchesTheWeatherAgain() {
        WeatherEntity old = stored();
        // Backdated by an hour, so a refreshed entry is recognised by an update time within the
        // last minute.
        old.setUpdatedTime(System.currentTimeMillis() - 3600000L);
        ApplicationModules.getInstants().saveWeatherData(activity, KEY, old);
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_refresh_layout);

        ((SwipeRefreshLayout.OnRefreshListener) pageFragment()).onRefresh();
        // onRefresh sets the spinner at once, before any reply arrives.
        assertTrue(swipe.isRefreshing());
        // Done when the spinner has stopped and the stored entry is less than 60 seconds old.
        waitFor(() -> !swipe.isRefreshing() && System.currentTimeMillis() - stored().getUpdatedTime() < 60000L);
        assertEquals(String.valueOf(celsius(stored().getCurrently().getTemperature())), text(R.id.tvTemperature));
    }

    @Test
    public void moreHoursAndMoreDaysOpenTheirLists() {
        // More hours shows an HourlyForecastFragment in fragment_container; shownFragment idles
        // first so the transaction has run.
        page.findViewById(R.id.llMoreHour).performClick();
        Fragment hours = shownFragment();
        assertTrue(hours instanceof HourlyForecastFragment);
        ListView hourList = hours.getView().findViewById(R.id.lv_forecast);
        assertEquals(stored().getHourly().getData().size(), hourList.getAdapter().getCount());
        // Back removes the hourly list before the days button is tried.
        activity.onBackPressed();

        page.findViewById(R.id.llMoreDay).performClick();
        Fragment days = shownFragment();
        assertTrue(days instanceof DailyForecastFragment);
        // The daily list is titled with the place's address.
        assertEquals("London", ((TextView) days.getView().findViewById(R.id.tv_forecast_address)).getText().toString());
        ListView dayList = days.getView().findViewById(R.id.lv_forecast);
        assertEquals(stored().getDaily().getData().size(), dayList.getAdapter().getCount());
    }

    @Test
    public void dayCardOpensTheDaysAndItsLabelOpensThatDaysHours() {
        RecyclerView dayStrip = page.findViewById(R.id.rvDay);
        // The strip is measured and laid out by hand, 2000 px wide, so its layout manager creates
        // views and position 1 has a card; otherwise findViewByPosition returns null.
        dayStrip.measure(0, 0);
        dayStrip.layout(0, 0, 2000, 400);
        View card = dayStrip.getLayoutManager().findViewByPosition(1);
        // Tapping the card body opens the daily list, while tapping its day label opens that day's
        // hourly weather.
        card.findViewById(R.id.rl_day).performClick();
        assertTrue(shownFragment() instanceof DailyForecastFragment);
        activity.onBackPressed();

        // The same card view from before going back is tapped again.
        card.findViewById(R.id.tvDayItem).performClick();
        assertTrue(shownFragment() instanceof HourlyWeatherFragment);
    }

    @Test
    public void drawerUnitSwitchesRedrawThePage() {
        WeatherEntity weather = stored();
        // The temperature toggle switches to Fahrenheit, so stored values now show rounded and
        // unconverted.
        activity.findViewById(R.id.tgTemperature).performClick();
        assertEquals(String.valueOf(Math.round(weather.getCurrently().getTemperature())), text(R.id.tvTemperature));
        assertEquals("°F", text(R.id.current_temp_unit_symbol));
        assertEquals(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()) + "°", text(R.id.max_temp_top));

        // The time-format toggle switches to 12-hour, and the top sunrise view shows the same text
        // in capitals.
        activity.findViewById(R.id.tg_time_format_menu).performClick();
        String sunrise = localTime(weather.getDaily().getData().get(0).getSunriseTime(), "hh:mm a");
        assertEquals(sunrise, text(R.id.tvSunrise));
        assertEquals(sunrise.toUpperCase(), text(R.id.tv_sunrise_top));
    }
}
