/* Stand-in for Google's map library (play-services-maps), which can't be had here. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
