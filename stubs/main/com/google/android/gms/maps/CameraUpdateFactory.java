/*
 * Stand-in for Google Play services' (play-services-maps) CameraUpdateFactory. Google Play
 * services is a device host (not served by any registry), so this is a plain map area.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        if (cameraPosition == null) {
            throw new NullPointerException("cameraPosition");
        }
        return new CameraUpdate(cameraPosition);
    }
}
