/*
 * Robolectric tests of the weather data layer, run against the emulated application with no
 * activity started. Most tests write a value through one helper and read it back through another,
 * for example saving through ApplicationModules and reading by a literal id, or saving with
 * PreferenceHelper and reading with SharedPreference. That way a mismatch in key or stored type
 * between writer and reader fails here. The tests share no state other than the application
 * context.
 */
package com.jaldafen.weather.live.forecast;

import android.app.Application;

import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.jaldafen.weather.live.forecast.utils.radar.RadarUtils;
import com.utility.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The weather data layer: proxy encoding, parsing, the cache, the place list, units, settings. */
@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {
    /**
     * Robolectric gives each test a fresh application, so preferences and cached weather written
     * by one test do not carry over into the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void proxyParamRoundTripsAndUndecodableIsNull() {
        // The query mixes URL punctuation with a non-ASCII character, so the round trip also
        // covers bytes outside the encoded alphabet.
        String query = "version=1&type=2&request=https://api.forecast.io/forecast/PROXY_KEY/21.0285,-0.25?x=é";
        String param = WeatherUtils.encodeParam(query);
        // The encoded parameter may hold only letters, digits, underscore, equals and hyphen, so
        // it can go into a URL without escaping.
        assertTrue(param.matches("[A-Za-z0-9_=-]+"));
        // A trailing newline, as a response body may carry, must still decode to exactly the
        // original query.
        assertEquals(query, WeatherUtils.parseResponse(param + "\n"));
        // A short input that does not decode must give null rather than throw or return garbage.
        assertNull(WeatherUtils.parseResponse("abcde"));
        assertNull(WeatherUtils.parseWeatherEntity("not json"));
    }

    @Test
    public void weatherCacheIsKeyedByLatLng() {
        Address hanoi = TestSupport.place("Hanoi", 21.0285, 105.8542);
        WeatherEntity weather = WeatherUtils.parseWeatherEntity("{\"timezone\":\"Asia/Bangkok\",\"offset\":7,"
                + "\"currently\":{\"temperature\":80.5,\"icon\":\"rain\"},\"hourly\":{\"data\":[]},\"daily\":{\"data\":[]}}");
        weather.setUpdatedTime(1234L);
        // The weather is saved under the id derived from the place, then read back below through a
        // literal id.
        ApplicationModules.getInstants().saveWeatherData(app, ApplicationModules.getAddressId(hanoi), weather);

        // Reading with the plain "lat,lng" text shows the id is the two coordinates joined by a
        // comma, with four-decimal values kept as they are.
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, "21.0285,105.8542");
        assertEquals(80.5, cached.getCurrently().getTemperature(), 0);
        // The updated time has to survive the cache, because age checks read it back from there.
        assertEquals(1234L, cached.getUpdatedTime());
        assertEquals("21.0285,105.8542", WeatherUtils.buildAddressId(21.0285, 105.8542));
        // A place that was never saved reads as null, not as an empty entity.
        assertNull(ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522"));
    }

    @Test
    public void currentPlaceComesFirstOnlyWhileOn() {
        Preference.saveAddressList(app, Arrays.asList(TestSupport.place("Paris", 48.8566, 2.3522), TestSupport.place("Oslo", 59.91, 10.75)));
        // Not found yet: an entry without coordinates stands first, for the ip lookup to fill.
        assertTrue(ApplicationModules.getAddressList(app).get(0).isCurrentAddress);
        // The first entry has no geometry until a found place is saved.
        assertNull(ApplicationModules.getAddressList(app).get(0).getGeometry());
        // Once a found place is saved, it takes the first slot: the list becomes Hanoi, Paris,
        // Oslo, so the size is 3.
        PreferenceHelper.saveObjectSPR(TestSupport.place("Hanoi", 21.0285, 105.8542), "KEY_OBJECT_ADDRESS", app);

        List<Address> shown = ApplicationModules.getAddressList(app);
        assertEquals(3, shown.size());
        assertEquals("Hanoi", shown.get(0).getFormatted_address());
        assertTrue(shown.get(0).isCurrentAddress);
        // Lookup by id also finds a saved place that is not first in the list.
        assertEquals("Oslo", WeatherUtils.getAddressById(app, "59.91,10.75").getFormatted_address());

        // With the current-location flag off, the current entry is dropped: 3 places become 2, and
        // Paris comes first.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        shown = ApplicationModules.getAddressList(app);
        assertEquals(2, shown.size());
        assertEquals("Paris", shown.get(0).getFormatted_address());
    }

    @Test
    public void unitConversionsThePagesShow() {
        // (68 − 32) × 5 / 9 = 20; −40 is the one value where both scales agree.
        assertEquals(20, Math.round(WeatherUtils.fahrenheitToCelsius(68)));
        assertEquals(-40, Math.round(WeatherUtils.fahrenheitToCelsius(-40)));
        // 10 mph is about 16.09 km/h and about 4.47 m/s, which round to 16 and 4.
        assertEquals(16, Math.round(WeatherUtils.mphToKmh(10)));
        assertEquals(4, Math.round(WeatherUtils.mphToMps(10)));
        assertEquals(25.4, WeatherUtils.inchToMm(1), 1e-9);
        // 1013.25 hPa is one standard atmosphere, so it reads 760 mmHg, 1013 mbar and 1 atm.
        assertEquals("760", WeatherUtils.convertPressureToMmHg(1013.25));
        assertEquals("1013", WeatherUtils.convertPressureToMbar(1013.25));
        // The atm text may carry a decimal comma, depending on the locale, so it is normalised
        // before parsing.
        assertEquals(1.0, Double.parseDouble(WeatherUtils.convertPressureToAtm(1013.25).replace(',', '.')), 1e-9);
        // 230° lies in the south-west sector, and 355° wraps round to north.
        assertEquals("SW", WeatherUtils.getWindDirection(230, app));
        assertEquals("N", WeatherUtils.getWindDirection(355, app));
        // With wind unit 1, the speed is shown as given with an mph suffix.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, app);
        assertEquals("10 mph", WeatherUtils.formatWindSpeed(app, 10));
        assertEquals("05", WeatherUtils.formatTemperature(5));
    }

    @Test
    public void preferenceKeysKeepOneType() {
        assertFalse(WeatherUtils.isFahrenheit(app));
        // These two flags are stored as the string "true", not as booleans; the raw read below
        // shows they stay strings.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", app);
        assertTrue(WeatherUtils.isFahrenheit(app));
        assertTrue(WeatherUtils.is12HourFormat(app));
        assertEquals("true", SharedPreference.getString(app, "KEY_FAHRENHEIT_TEMPERATURE", null));

        // An unset boolean reads as true.
        assertTrue(new PreferenceHelper().getBooleanSPR("KEY_FIRT_SETTINGS", app));
        new PreferenceHelper().saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        assertTrue(SharedPreference.getBoolean(app, "KEY_LOCK_SCREEN", false));

        assertEquals(RadarUtils.DEFAULT_TYPE, PreferenceHelper.getRadarType(app));
        PreferenceHelper.saveStringSPR("KEY_RADAR_TYPE", "wind", app);
        assertEquals("wind", PreferenceHelper.getRadarType(app));
        // An unset lookup key reads as an empty string rather than null.
        assertEquals("", PreferenceHelper.getApiKeyFindLocation(app));
    }
}
