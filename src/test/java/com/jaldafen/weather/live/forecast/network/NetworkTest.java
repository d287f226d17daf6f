/*
 * Exercises the app's request classes against the local weather server from
 * TestSupport.startServer. WeatherRequester handles forecasts and day history, LocationRequester
 * the IP lookup, and VolleyRequestHelper geocoding. Each call reports to a Reply listener, and the
 * test waits on Reply.await, which idles until a success or error has arrived, before parsing the
 * payload with WeatherUtils or Gson. Error tests ask for latitude 95, outside the valid range. The
 * timeout test points the proxy URL at an HttpServer that delays every answer.
 */
package com.jaldafen.weather.live.forecast.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.jaldafen.weather.live.forecast.TestSupport;
import com.jaldafen.weather.live.forecast.models.LocationNetwork;
import com.jaldafen.weather.live.forecast.models.address.CurrentLocation;
import com.jaldafen.weather.live.forecast.models.weather.DataHour;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's requests against the stand-in weather server (stubs/weatherproxy). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /** Keeps the last answer a requester gave, and counts the answers. */
    static class Reply implements WeatherListener {
        /**
         * Holds the last success; tag is the callback's third argument, which for history requests
         * carries the requested time.
         */
        String data, tag;
        /**
         * errorCode stays 0 until onError runs, which is how await tells that no error has come
         * yet; calls counts both kinds of answer, so an extra one is caught.
         */
        int errorCode, calls;

        @Override
        public void onSuccess(RequestType type, String data, String time) {
            calls++;
            this.data = data;
            this.tag = time;
        }

        @Override
        public void onError(RequestType type, int code, String msg) {
            calls++;
            errorCode = code;
        }

        boolean await() {
            // Gives up after 15 seconds and returns false, which the tests assert against. An
            // error that arrives with code 0 would not end the wait.
            return TestSupport.idleUntil(() -> data != null || errorCode != 0, 15000);
        }
    }

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /**
     * Asserts that some answer arrived before the payload is parsed.
     */
    private WeatherEntity forecast(double lat, double lng) {
        Reply reply = new Reply();
        new WeatherRequester(reply).fetchWeather(lat, lng, 0);
        assertTrue(reply.await());
        return WeatherUtils.parseWeatherEntity(reply.data);
    }

    @Test
    public void forecastsOfTwoPlacesDiffer() {
        WeatherEntity hanoi = forecast(21.0285, 105.8542);
        WeatherEntity london = forecast(51.5074, -0.1278);
        assertEquals("Asia/Ho_Chi_Minh", hanoi.getTimezone());
        assertEquals("Europe/London", london.getTimezone());
        // The forecast must have 49 hourly entries and 8 daily ones.
        assertEquals(49, hanoi.getHourly().getData().size());
        assertEquals(8, hanoi.getDaily().getData().size());
        // The temperatures must differ by more than 0.01, showing that the answer depends on the
        // coordinates.
        assertNotEquals(hanoi.getCurrently().getTemperature(), london.getCurrently().getTemperature(), 0.01);
    }

    @Test
    public void historyGivesThatDaysHours() {
        // A Unix time in seconds; the reply's tag must echo it as a string.
        long time = 1718000000L;
        Reply reply = new Reply();
        new WeatherRequester(reply).fetchWeatherHourly(40.7128, -74.006, time);
        assertTrue(reply.await());
        assertEquals(String.valueOf(time), reply.tag);
        WeatherEntity day = WeatherUtils.parseWeatherEntity(reply.data);
        assertEquals(24, day.getHourly().getData().size());
        assertEquals(time, day.getCurrently().getTime());
        // Hours are checked in the answer's own timezone: the first hour must begin at midnight
        // there, and every hour must fall on the same day of the year as the requested time. Times
        // are in seconds, hence the factor 1000.
        java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone(day.getTimezone()));
        c.setTimeInMillis(day.getHourly().getData().get(0).getTime() * 1000);
        assertEquals(0, c.get(java.util.Calendar.HOUR_OF_DAY));
        c.setTimeInMillis(time * 1000);
        int dayOfYear = c.get(java.util.Calendar.DAY_OF_YEAR);
        for (DataHour hour : day.getHourly().getData()) {
            c.setTimeInMillis(hour.getTime() * 1000);
            assertEquals(dayOfYear, c.get(java.util.Calendar.DAY_OF_YEAR));
        }
    }

    @Test
    public void ipLookupGivesAPlaceWithCoordinates() {
        // The property selects the place the IP lookup answers with. System properties persist
        // across tests, so the finally block clears it.
        System.setProperty("weatherproxy.ip.place", "Tokyo");
        try {
            Reply reply = new Reply();
            new LocationRequester(reply).requestLocation(RuntimeEnvironment.getApplication());
            assertTrue(reply.await());
            LocationNetwork place = new Gson().fromJson(reply.data, LocationNetwork.class);
            assertEquals("Tokyo", place.getCity());
            assertEquals(35.6762, place.getLatitude(), 1e-6);
            assertEquals(139.6503, place.getLongitude(), 1e-6);
        } finally {
            System.clearProperty("weatherproxy.ip.place");
        }
    }

    @Test
    public void geocodeTurnsCoordinatesIntoAnAddressAndBack() {
        Reply reply = new Reply();
        // Reverse geocoding: coordinates near Paris must give this formatted address as the first
        // result.
        new VolleyRequestHelper().getWithTypedListener(WeatherUrls.buildGeocodeLatLngUrl(48.85, 2.35), "t", true, reply, RequestType.ADDRESS_DETAILS);
        assertTrue(reply.await());
        CurrentLocation found = new Gson().fromJson(reply.data, CurrentLocation.class);
        assertEquals("Paris, Ile-de-France, France", found.getResults().get(0).getFormatted_address());

        reply = new Reply();
        // Forward geocoding: the search text must give Sydney's coordinates, read from
        // results[0].geometry.location.
        new VolleyRequestHelper().getWithTypedListener(WeatherUrls.buildGeocodeAddressUrl("sydney"), "t", true, reply, RequestType.ADDRESS_DETAILS);
        assertTrue(reply.await());
        JsonObject location = new Gson().fromJson(reply.data, JsonObject.class).getAsJsonArray("results").get(0)
                .getAsJsonObject().getAsJsonObject("geometry").getAsJsonObject("location");
        assertEquals(-33.8688, location.get("lat").getAsDouble(), 1e-6);
        assertEquals(151.2093, location.get("lng").getAsDouble(), 1e-6);
    }

    @Test
    public void unanswerableRequestReachesOnError() {
        Reply reply = new Reply();
        // Latitude 95 lies outside -90..90. The weather path must report error -101, while the
        // geocode path below reports 100 for the same point.
        new WeatherRequester(reply).fetchWeather(95, 0, 0);
        assertTrue(reply.await());
        assertNull(reply.data);
        assertEquals(-101, reply.errorCode);

        reply = new Reply();
        new VolleyRequestHelper().getWithTypedListener(WeatherUrls.buildGeocodeLatLngUrl(95, 0), "t", true, reply, RequestType.ADDRESS_DETAILS);
        assertTrue(reply.await());
        assertEquals(100, reply.errorCode);
    }

    /** Requests still unanswered at their ten seconds are cancelled: one error each, no late reply. */
    @Test
    public void slowRequestsAreCancelledAtTheirTimeout() throws Exception {
        // Port 0 lets the system choose a free port. Each request waits 500 ms and then gets a 200
        // with no body.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        // Redirects the app to this slow server through the same property that WidgetsTest
        // changes.
        System.setProperty("weather.proxy.url", "http://127.0.0.1:" + slow.getAddress().getPort() + "/api.php?param=");
        Reply current = new Reply(), hourly = new Reply();
        WeatherRequester currentRequester = new WeatherRequester(current), hourlyRequester = new WeatherRequester(hourly);
        currentRequester.setRequesting(true);
        currentRequester.fetchWeather(21.0285, 105.8542, 0);
        hourlyRequester.fetchWeatherHourly(21.0285, 105.8542, 1718000000L);
        // Advances the main looper by ten seconds so the request timeouts fire. The next line then
        // waits up to 2.5 seconds for any callback beyond the first two, which must not come.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.idleUntil(() -> current.calls + hourly.calls > 2, 2500);
        slow.stop(0);
        TestSupport.startServer();
        // Each requester must be answered exactly once, the current-weather one with error -101.
        assertEquals(1, current.calls);
        assertEquals(-101, current.errorCode);
        assertEquals(1, hourly.calls);

        // The hourly requester takes its next request.
        hourlyRequester.fetchWeatherHourly(21.0285, 105.8542, 1718000000L);
        // Must succeed within 15 seconds against the restarted server.
        assertTrue(TestSupport.idleUntil(() -> hourly.data != null, 15000));
    }
}
