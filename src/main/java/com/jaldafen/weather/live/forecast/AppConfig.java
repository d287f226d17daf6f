package com.jaldafen.weather.live.forecast;

/**
 * Build-time switches of the app.
 */
public class AppConfig {

    /** Whether this is the pro build: no ads, no pro prompt, no "remove ads" row. */
    public static boolean isProVersion = false;

    /** Whether ads are requested and shown. */
    public static boolean adsEnabled = !isProVersion;
}
