/*
 * Holds ad objects in static fields that any screen can reach, plus three static registries of
 * views. Each registry has its own change notice. Views join with register and leave with
 * unregister, and notifyChanged calls only those registrants that implement the matching view
 * interface. The once-a-minute timeTickCallback instead reaches the registrants of all three
 * registries. Because the registries are static, a view stays referenced until it unregisters.
 */
package com.jaldafen.weather.live.forecast.weather;

import com.jaldafen.weather.live.forecast.weather.views.loading.WeatherLoadingView;
import com.jaldafen.weather.live.forecast.weather.views.state.WeatherStateView;
import com.jaldafen.weather.live.forecast.weather.views.update.WeatherUpdateView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The ads shared between screens, and the hubs that carry a settings change (or the minute tick)
 * to every weather view registered with them.
 */
public class AdsManager {

    public static AdView topBanner;
    public static AdView middleBanner;
    public static AdView bottomBanner;
    public static AdView exitBanner;
    public static AdView bannerAd;
    public static AdView bannerAdView;
    public static AdView secondaryAd;
    public static AdView homeNativeAd;
    public static AdView hourlyBanner;
    public static InterstitialAd giftInterstitial;
    public static Object exitAdsData;

    public static boolean lockScreenPending = false;

    public static String feedbackEmail = "feedback@jaldafen.example";

    /**
     * Implemented once, by the timeTickCallback field below, which the minute tick is delivered
     * to.
     */
    public interface TimeTickCallback {
        void onTimeTick();
    }

    /** Each minute: the clock of every WeatherStateView registered with any hub. */
    public static TimeTickCallback timeTickCallback = new TimeTickCallback() {
        @Override
        public void onTimeTick() {
            // The LinkedHashSet merges the three registries, so a view registered in several of
            // them gets refreshClock once per tick rather than once per registry. It keeps the
            // alert, data, then state registry order.
            Set<Object> registrants = new LinkedHashSet<>();
            registrants.addAll(WeatherAlertObserver.registrants);
            registrants.addAll(WeatherDataObserver.registrants);
            registrants.addAll(WeatherStateObserver.registrants);
            for (Object registrant : registrants) {
                // Registrants that are not WeatherStateView are skipped, so a view can share a
                // registry without taking part in the clock tick.
                if (registrant instanceof WeatherStateView) {
                    ((WeatherStateView) registrant).refreshClock();
                }
            }
        }
    };

    /** °F/°C changed: onTemperatureUnitChanged() of each WeatherLoadingView. */
    public static class WeatherAlertObserver {
        /**
         * Typed as Object, so any registrant is kept; notifyChanged acts only on
         * WeatherLoadingView entries, and all entries still feed the minute tick.
         */
        static final List<Object> registrants = new ArrayList<>();

        public static void register(Object registrant) {
            // Registering twice is a no-op, judged by equals, so one notice reaches a view only
            // once.
            if (!registrants.contains(registrant)) registrants.add(registrant);
        }

        public static void unregister(Object registrant) {
            registrants.remove(registrant);
        }

        public static void notifyChanged() {
            // Loops over a copy, so a registrant may unregister, or register another view, inside
            // its callback without a ConcurrentModificationException.
            for (Object registrant : new ArrayList<>(registrants)) {
                if (registrant instanceof WeatherLoadingView) {
                    ((WeatherLoadingView) registrant).onTemperatureUnitChanged();
                }
            }
        }
    }

    /** Distance/wind unit changed: onUnitsChanged() of each WeatherLoadingView. */
    public static class WeatherDataObserver {
        static final List<Object> registrants = new ArrayList<>();

        public static void register(Object registrant) {
            if (!registrants.contains(registrant)) registrants.add(registrant);
        }

        public static void unregister(Object registrant) {
            registrants.remove(registrant);
        }

        public static void notifyChanged() {
            for (Object registrant : new ArrayList<>(registrants)) {
                if (registrant instanceof WeatherLoadingView) {
                    ((WeatherLoadingView) registrant).onUnitsChanged();
                }
            }
        }
    }

    /** 12/24 h changed: onTimeFormatChanged() of each WeatherUpdateView. */
    public static class WeatherStateObserver {
        static final List<Object> registrants = new ArrayList<>();

        public static void register(Object registrant) {
            if (!registrants.contains(registrant)) registrants.add(registrant);
        }

        public static void unregister(Object registrant) {
            registrants.remove(registrant);
        }

        public static void notifyChanged() {
            for (Object registrant : new ArrayList<>(registrants)) {
                if (registrant instanceof WeatherUpdateView) {
                    ((WeatherUpdateView) registrant).onTimeFormatChanged();
                }
            }
        }
    }
}
