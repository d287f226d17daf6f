package com.jaldafen.weather.live.forecast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.location.Geometry;
import com.jaldafen.weather.live.forecast.models.location.Location;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

import weatherproxy.WeatherProxyServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helpers: the stand-in weather server (stubs/weatherproxy) and a wait that runs the
 * main looper, where Volley delivers its replies under Robolectric.
 */
public final class TestSupport {
    private static WeatherProxyServer server;

    private TestSupport() {
    }

    /** Starts the stand-in server once per JVM and points the app's two addresses at it. */
    public static synchronized WeatherProxyServer startServer() {
        if (server == null) {
            server = WeatherProxyServer.start(0);
        }
        System.setProperty("weather.proxy.url", server.proxyUrl());
        System.setProperty("weather.iplookup.url", server.ipLookupUrl());
        return server;
    }

    /** A place as the app saves it: its name and coordinates. */
    public static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** Runs the main looper until cond holds or timeoutMs passes; returns cond's last value. */
    public static boolean idleUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return cond.getAsBoolean();
            }
        }
    }

    /** Makes the device look online (Wi-Fi connected) or offline (no active network). */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
