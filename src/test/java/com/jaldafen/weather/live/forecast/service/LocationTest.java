/*
 * Covers finding the current place. MainActivity's location button schedules LocationService,
 * whose work asks LocationManager for a GPS fix. The fix goes to FetchAddressIntentService for an
 * address, and the place's weather is then fetched and cached. Robolectric neither runs scheduled
 * jobs nor starts services, so the GPS test runs the job work on its own thread and starts the
 * address service by hand from the recorded intent. Other tests cover a refused service start,
 * short versus full addresses, the IP lookup after a denied permission, and the no-network dialog.
 */
package com.jaldafen.weather.live.forecast.service;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.TextView;

import com.jaldafen.weather.live.forecast.MainActivity;
import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.TestSupport;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Detecting the current place: by GPS through LocationService, else by the IP lookup. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Each test starts against a running local weather server.
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Some tests set this property for the IP lookup; clearing it keeps their place from
        // reaching later tests.
        System.clearProperty("weatherproxy.ip.place");
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be clicked at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private boolean titleShows(MainActivity activity, String text) {
        // Polls for up to 20 seconds, since the place name only arrives after network and
        // geocoding work.
        return TestSupport.idleUntil(() -> ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString().contains(text), 20000);
    }

    @Test
    public void gpsFixBecomesTheCurrentPlaceShownFirst() throws Exception {
        // With both permissions granted and GPS enabled, the button takes the GPS path; the
        // pending job under LocationService.JOB_ID shows the work was scheduled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = launch();
        activity.findViewById(R.id.ivLocation).performClick();
        assertNotNull(shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(LocationService.JOB_ID));

        // Robolectric's JobScheduler runs no jobs: do the job's work as JobIntentService does,
        // on a worker thread, destroying the service when the work returns.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        Thread work = new Thread(() -> service.get().onHandleWork(new Intent(app, LocationService.class)));
        work.start();
        // Waits until the worker thread has registered a GPS location request, so the simulated
        // fix below has a listener to reach.
        assertTrue(TestSupport.idleUntil(() -> !shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 5000));
        // Gives the work half a second; if it has already returned, the service is destroyed as
        // JobIntentService would do.
        work.join(500);
        if (!work.isAlive()) {
            service.destroy();
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setTime(System.currentTimeMillis());
        // Delivers a Paris fix, timestamped now, to the registered GPS listeners.
        shadowOf(manager).simulateLocation(fix);

        // The fix goes to FetchAddressIntentService (Robolectric only records service starts).
        AtomicReference<Intent> fetch = new AtomicReference<>();
        assertTrue(TestSupport.idleUntil(() -> {
            // Drains the recorded service starts until the FetchAddressIntentService one appears,
            // skipping all others; the assertion fails if none comes within 5 seconds.
            for (Intent i; fetch.get() == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (FetchAddressIntentService.class.getName().equals(i.getComponent().getClassName())) fetch.set(i);
            }
            return fetch.get() != null;
        }, 5000));
        // Runs the address lookup synchronously with the exact intent the app sent, including its
        // result receiver.
        Robolectric.buildIntentService(FetchAddressIntentService.class, fetch.get()).create().handleIntent();

        // The job work must finish once the address is delivered. Then the title must show the
        // region and country, and the weather must be cached under "48.8566,2.3522".
        assertTrue(TestSupport.idleUntil(() -> !work.isAlive(), 15000));
        assertTrue(titleShows(activity, "Ile-de-France, France"));
        assertTrue(TestSupport.idleUntil(() -> ApplicationModules.getInstants().getWeatherData(app, "48.8566,2.3522") != null, 15000));
    }

    /** The platform refuses to start the address service, as it does for an app in the background. */
    public static class RefusedLocationService extends LocationService {
        @Override
        public ComponentName startService(Intent service) {
            // Every startService call throws, so LocationService has to recover without the
            // address service.
            throw new IllegalStateException("Not allowed to start service " + service);
        }
    }

    private static Location paris() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        return fix;
    }

    @Test
    public void refusedAddressServiceFallsBackToTheAddressRequest() {
        // Only create() is run; onLocationChanged is called directly with the Paris fix, skipping
        // the job and LocationManager.
        LocationService service = Robolectric.buildService(RefusedLocationService.class).create().get();
        service.onLocationChanged(paris());
        assertTrue(TestSupport.idleUntil(() -> ApplicationModules.getCurrentAddress(app) != null, 15000));
        // The short-address setting is off, so the full address is kept.
        assertEquals("Paris, Ile-de-France, France", ApplicationModules.getCurrentAddress(app).getFormatted_address());
        // The flag must end up false after the fallback, not stay set by the refused start.
        assertFalse(service.fetchingAddress);
    }

    /** The device geocoder, finding the address that the test gives it. */
    @Implements(Geocoder.class)
    public static class FoundGeocoder {
        /**
         * Static so geocoded can set it before the service runs; getFromLocation returns this one
         * address whatever coordinates and limit it is given.
         */
        static android.location.Address found;

        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            return Collections.singletonList(found);
        }
    }

    /** What FetchAddressIntentService delivers when the device geocoder finds these address lines. */
    private String geocoded(String... lines) {
        // Each element of lines becomes an address line at the matching index.
        FoundGeocoder.found = new android.location.Address(Locale.US);
        for (int i = 0; i < lines.length; i++) {
            FoundGeocoder.found.setAddressLine(i, lines[i]);
        }
        // A one-element array lets the anonymous receiver write back "code:text". The receiver has
        // a null handler, so onReceiveResult runs inside send, and the result is already set when
        // handleIntent returns.
        String[] result = new String[1];
        Intent intent = new Intent(app, FetchAddressIntentService.class)
                .putExtra("com.jaldafen.weather.live.forecast.LOCATION_DATA_EXTRA", paris())
                .putExtra("com.jaldafen.weather.live.forecast.RECEIVER", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        result[0] = code + ":" + data.getString("com.jaldafen.weather.live.forecast.RESULT_DATA_KEY");
                    }
                });
        Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().handleIntent();
        return result[0];
    }

    @Test
    @Config(shadows = FoundGeocoder.class)
    public void geocodedAddressIsDeliveredFullOrShortAsSet() {
        // A single line is delivered as it is, and several lines are joined with ", ", with result
        // code 0 each time. With KEY_SHORT_ADDRESS on, Rue de Rivoli, Paris, Ile-de-France, France
        // gives just "Ile-de-France, France": here the last two of the four lines.
        assertEquals("0:10 Rue de Rivoli, 75001 Paris, France", geocoded("10 Rue de Rivoli, 75001 Paris, France"));
        assertEquals("0:Rue de Rivoli, Paris, Ile-de-France, France", geocoded("Rue de Rivoli", "Paris", "Ile-de-France", "France"));
        new PreferenceHelper().saveBooleanSPR("KEY_SHORT_ADDRESS", true, app);
        assertEquals("0:Ile-de-France, France", geocoded("Rue de Rivoli", "Paris", "Ile-de-France", "France"));
    }

    @Test
    public void withoutPermissionTheIpLookupGivesThePlace() {
        // The IP lookup will answer with Cairo.
        System.setProperty("weatherproxy.ip.place", "Cairo");
        MainActivity activity = launch();
        activity.findViewById(R.id.ivLocation).performClick();
        // Delivers a denial of fine location for request code 1004, after which the place must
        // come from the IP lookup.
        activity.onRequestPermissionsResult(1004, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(TestSupport.idleUntil(() -> ApplicationModules.getCurrentAddress(app) != null, 15000));
        // Page 1 is selected before the title is checked for the looked-up place, written without
        // a space after the comma.
        activity.getViewPager().setCurrentItem(1);
        assertTrue(titleShows(activity, "Cairo,Egypt"));
    }

    @Test
    public void withoutNetworkItSaysSo() {
        // Offline, the button must show a dialog whose title, read from appcompat's alertTitle
        // view, is the network_not_found text.
        TestSupport.setOnline(false);
        MainActivity activity = launch();
        activity.findViewById(R.id.ivLocation).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.network_not_found),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }
}
