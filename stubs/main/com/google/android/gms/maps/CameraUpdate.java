/*
 * Stand-in for Google Play services' (play-services-maps) CameraUpdate. Google Play services
 * is a device host (not served by any registry), so this is a plain map area: it only holds
 * the camera position to move to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
