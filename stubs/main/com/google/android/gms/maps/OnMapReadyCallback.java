/*
 * Stand-in for Google Play services' (play-services-maps) OnMapReadyCallback. Google Play
 * services is a device host (not served by any registry), so this is a plain map area.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
