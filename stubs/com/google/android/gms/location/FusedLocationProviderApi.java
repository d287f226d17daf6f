package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/*
 * Stand-in for Google Play services' FusedLocationProviderApi (Play services is a host app not
 * present here). The fix comes from Android's own LocationManager: the freshest last known fix of
 * its providers at once, else the next fix of any enabled provider, up to the request's number of
 * updates. Updates stop when the client disconnects.
 */
public class FusedLocationProviderApi {

    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        final int[] left = {request.numUpdates};
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (last == null || l.getTime() > last.getTime())) {
                last = l;
            }
        }
        if (last != null) {
            listener.onLocationChanged(last);
            if (--left[0] <= 0) {
                return;
            }
        }
        final android.location.LocationListener androidListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (left[0] > 0) {
                    left[0]--;
                    listener.onLocationChanged(location);
                }
                if (left[0] <= 0) {
                    manager.removeUpdates(this);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, request.interval, 0, androidListener, Looper.getMainLooper());
        }
        client.onDisconnect.add(() -> manager.removeUpdates(androidListener));
    }
}
