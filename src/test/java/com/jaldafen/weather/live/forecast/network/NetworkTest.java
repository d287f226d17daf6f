package com.jaldafen.weather.live.forecast.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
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

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's requests against the stand-in weather server (stubs/weatherproxy). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /** Keeps the last answer a requester gave. */
    static class Reply implements WeatherListener {
        String data, tag;
        int errorCode;

        @Override
        public void onSuccess(RequestType type, String data, String time) {
            this.data = data;
            this.tag = time;
        }

        @Override
        public void onError(RequestType type, int code, String msg) {
            errorCode = code;
        }

        boolean await() {
            return TestSupport.idleUntil(() -> data != null || errorCode != 0, 15000);
        }
    }

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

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
        assertEquals(49, hanoi.getHourly().getData().size());
        assertEquals(8, hanoi.getDaily().getData().size());
        assertNotEquals(hanoi.getCurrently().getTemperature(), london.getCurrently().getTemperature(), 0.01);
    }

    @Test
    public void historyGivesThatDaysHours() {
        long time = 1718000000L;
        Reply reply = new Reply();
        new WeatherRequester(reply).fetchWeatherHourly(40.7128, -74.006, time);
        assertTrue(reply.await());
        assertEquals(String.valueOf(time), reply.tag);
        WeatherEntity day = WeatherUtils.parseWeatherEntity(reply.data);
        assertEquals(24, day.getHourly().getData().size());
        assertEquals(time, day.getCurrently().getTime());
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
        new VolleyRequestHelper().getWithTypedListener(WeatherUrls.buildGeocodeLatLngUrl(48.85, 2.35), "t", true, reply, RequestType.ADDRESS_DETAILS);
        assertTrue(reply.await());
        CurrentLocation found = new Gson().fromJson(reply.data, CurrentLocation.class);
        assertEquals("Paris, Ile-de-France, France", found.getResults().get(0).getFormatted_address());

        reply = new Reply();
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
        new WeatherRequester(reply).fetchWeather(95, 0, 0);
        assertTrue(reply.await());
        assertNull(reply.data);
        assertEquals(-101, reply.errorCode);

        reply = new Reply();
        new VolleyRequestHelper().getWithTypedListener(WeatherUrls.buildGeocodeLatLngUrl(95, 0), "t", true, reply, RequestType.ADDRESS_DETAILS);
        assertTrue(reply.await());
        assertEquals(100, reply.errorCode);
    }
}
