/*
 * Stand-in for Google Play services' (play-services-maps) MapsInitializer. Google Play
 * services is a device host (not served by any registry), so this is a plain map area, with
 * nothing to load: initialisation always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Returns 0, Play services' ConnectionResult.SUCCESS. */
    public static int initialize(Context context) {
        return 0;
    }
}
