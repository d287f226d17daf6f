package com.google.android.gms.maps;

import android.location.Location;

/*
 * Stand-in for Google Maps' LocationSource: only its listener interface is used.
 */
public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
