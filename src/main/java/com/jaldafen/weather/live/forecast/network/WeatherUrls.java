/*
 * Builds the request URLs used by the location and weather requesters. Each proxied URL starts
 * with a query of version, a numeric type, app_id and the target request; WeatherUtils.encodeParam
 * encodes that query, and the result is appended to the proxy base. Type 1 is the key fetch, 2 the
 * forecast, 4 geocoding and 5 the forecast at a given time. When the system properties
 * "weather.proxy.url" and "weather.iplookup.url" are set, they replace the built-in base
 * addresses.
 */
package com.jaldafen.weather.live.forecast.network;

import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;

/*
 * Builds request URLs. Except for the ipfind URL, the target request is wrapped
 * in an encoded "param" for the proxy API, which fills in the key placeholder.
 */
public class WeatherUrls {
    /**
     * Written wherever a target request expects its key: the IP lookup, geocoding and forecast
     * targets.
     */
    private static final String PROXY_API_KEY = "PROXY_KEY";
    private static final String WEATHER_API_PROXY_BASE = "https://wtapi.weatherproxy.example/api.php?param=";

    /**
     * Not proxied: the key saved by the key step is appended as is, without any encoding.
     */
    public static String buildIpFindUrl(String apiKey) {
        return System.getProperty("weather.iplookup.url", "https://ipfind.co/me?auth=") + apiKey;
    }

    public static String buildIpUrl() {
        // version: client api version
        // type: api type (ipfind.co = 1)
        // app_id: package id
        // request: target request url
        StringBuilder url = new StringBuilder();
        url.append("version=1&");
        url.append("type=1");
        url.append("&app_id=");
        url.append("com.jaldafen.weather.live.forecast");
        url.append("&request=");
        // The reply to this request is what LocationRequester saves as the key for buildIpFindUrl.
        url.append("https://ipfind.co/me?auth=" + PROXY_API_KEY);

        String encoded = WeatherUtils.encodeParam(url.toString());
        DebugLog.loge("URL: " + url.toString());
        // trim strips surrounding whitespace from the joined result, including any that comes from
        // the property value.
        return (System.getProperty("weather.proxy.url", WEATHER_API_PROXY_BASE) + encoded).trim();
    }

    /**
     * Coordinates are appended by StringBuilder.append(double), which always uses a dot, e.g.
     * 21.0285 and 105.8542 give "latlng=21.0285,105.8542".
     */
    public static String buildGeocodeLatLngUrl(double lat, double lng) {
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        decimalFormat.format(lat).replaceAll("\\,", ".");
        decimalFormat.format(lng).replaceAll("\\,", ".");

        StringBuilder url = new StringBuilder();
        url.append("version=1&");
        url.append("type=4");
        url.append("&app_id=");
        url.append("com.jaldafen.weather.live.forecast");
        url.append("&request=");
        url.append("https://maps.googleapis.com/maps/api/geocode/json?");

        url.append("latlng=");
        url.append(lat);
        url.append(",");
        url.append(lng);
        url.append("&key=" + PROXY_API_KEY);

        String encoded = WeatherUtils.encodeParam(url.toString());
        DebugLog.loge("URL: " + url.toString());
        return (System.getProperty("weather.proxy.url", WEATHER_API_PROXY_BASE) + encoded).trim();
    }

    public static String buildGeocodeAddressUrl(String latlngAddress) {
        StringBuilder url = new StringBuilder();
        url.append("version=1&");
        url.append("type=4");
        url.append("&app_id=");
        url.append("com.jaldafen.weather.live.forecast");
        url.append("&request=");
        url.append("https://maps.googleapis.com/maps/api/geocode/json?");

        url.append("address=");
        // The address is encoded by encodeAddress first, and then the whole query is encoded again
        // by encodeParam.
        url.append(WeatherUtils.encodeAddress(latlngAddress));
        url.append("&key=" + PROXY_API_KEY);

        String encoded = WeatherUtils.encodeParam(url.toString());
        DebugLog.loge("URL: " + url.toString());
        return (System.getProperty("weather.proxy.url", WEATHER_API_PROXY_BASE) + encoded).trim();
    }

    /**
     * Target path is the key placeholder followed by "lat,lng", with coordinates in the default
     * double form such as "21.0285,105.8542".
     */
    public static String buildForecastUrl(double lat, double lng) {
        StringBuilder url = new StringBuilder();
        url.append("version=1&");
        url.append("type=2");
        url.append("&app_id=");
        url.append("com.jaldafen.weather.live.forecast");
        url.append("&request=");
        url.append("https://api.forecast.io/forecast/" + PROXY_API_KEY + "/");

        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        decimalFormat.format(lat).replaceAll("\\,", ".");
        decimalFormat.format(lng).replaceAll("\\,", ".");

        url.append(lat);
        url.append(",");
        url.append(lng);

        String encoded = WeatherUtils.encodeParam(url.toString());
        DebugLog.loge("URL: " + url.toString());
        return (System.getProperty("weather.proxy.url", WEATHER_API_PROXY_BASE) + encoded).trim();
    }

    /**
     * Same as buildForecastUrl but with type 5 and ",timeStamp" after the coordinates, e.g.
     * "21.0285,105.8542,1500000000".
     */
    public static String buildForecastHistoryUrl(double lat, double lng, long timeStamp) {
        StringBuilder url = new StringBuilder();
        url.append("version=1&");
        url.append("type=5");
        url.append("&app_id=");
        url.append("com.jaldafen.weather.live.forecast");
        url.append("&request=");
        url.append("https://api.forecast.io/forecast/" + PROXY_API_KEY + "/");
        url.append(lat);
        url.append(",");
        url.append(lng);

        url.append(",");
        url.append(timeStamp);
        String encoded = WeatherUtils.encodeParam(url.toString());
        DebugLog.loge("URL: " + url.toString());
        return (System.getProperty("weather.proxy.url", WEATHER_API_PROXY_BASE) + encoded).trim();
    }
}
