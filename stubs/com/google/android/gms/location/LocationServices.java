package com.google.android.gms.location;

/*
 * Stand-in for Google Play services' LocationServices: the API token and the fused location
 * provider, which here hands on to Android's LocationManager.
 */
public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
