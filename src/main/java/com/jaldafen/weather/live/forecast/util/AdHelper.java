/*
 * Creates the app's banner and full-screen ads and moves a banner into a screen. Each create
 * method builds an ad with the app's unit id from resources, starts loading it with the shared
 * request, and returns it before loading ends, so callers hear the outcome only through the
 * listener they pass. showAd then hands one AdView to whichever container needs it.
 */
package com.jaldafen.weather.live.forecast.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jaldafen.weather.live.forecast.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Builds and loads the app's ads, and puts a loaded banner into a screen's container.
 */
public class AdHelper {

    /**
     * The request is built once and reused by every load; it is public and not final, so
     * reassigning it changes all later loads.
     */
    public static AdRequest defaultRequest = new AdRequest.Builder().build();

    /**
     * Puts the ad in the container, taking it out of the screen that showed it before. A missing
     * ad leaves the container as it is.
     */
    public static void showAd(ViewGroup container, AdView adView) {
        if (container == null || adView == null) {
            return;
        }
        // A View can have only one parent, and addView on a banner still attached elsewhere throws
        // IllegalStateException, so it is detached first.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // Clearing first leaves the banner as the container's only child.
        container.removeAllViews();
        container.addView(adView);
        container.setVisibility(View.VISIBLE);
    }

    public static AdView createBanner(Context context, AdListener listener) {
        return loadBanner(context, AdSize.SMART_BANNER, listener);
    }

    /**
     * This is the same as createBanner: a smart banner on the same unit.
     */
    public static AdView createBottomBanner(Context context, AdListener listener) {
        return loadBanner(context, AdSize.SMART_BANNER, listener);
    }

    public static AdView createNewsBanner(Context context, AdListener listener) {
        return loadBanner(context, AdSize.MEDIUM_RECTANGLE, listener);
    }

    public static AdView createExitBanner(Context context, AdListener listener) {
        return loadBanner(context, AdSize.MEDIUM_RECTANGLE, listener);
    }

    /** The gift button's full-screen ad, loading as it is returned. */
    public static InterstitialAd createGiftInterstitial(Context context) {
        // With no listener passed, the caller gets no load callback.
        return createSplashInterstitial(context, null);
    }

    public static InterstitialAd createSplashInterstitial(Context context, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_full_screen));
        // A null listener leaves the ad's own listener unset.
        if (listener != null) {
            interstitialAd.setAdListener(listener);
        }
        interstitialAd.loadAd(defaultRequest);
        return interstitialAd;
    }

    private static AdView loadBanner(Context context, AdSize adSize, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        // Every banner size shares this one unit id.
        adView.setAdUnitId(context.getString(R.string.banner_ad_unit));
        // The listener is set before loadAd so that no load event is missed.
        adView.setAdListener(listener);
        adView.loadAd(defaultRequest);
        return adView;
    }
}
