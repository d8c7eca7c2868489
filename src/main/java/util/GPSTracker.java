/*
 * Captures the last location the device recorded, once at construction, so the value never updates
 * afterwards. The constructor tries the GPS provider first and asks the network provider only when
 * GPS gave nothing. canGetLocation tells callers whether either provider succeeded. When neither
 * did, showSettingsAlert offers the system location settings.
 */
package util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

/**
 * The device's last known location, from the GPS or the network provider.
 */
public class GPSTracker {

    private Context mContext;
    private Location location;

    public GPSTracker(Context context) {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without fine-location permission no provider is asked and location stays null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // The null check keeps a GPS fix from being replaced by the network one; a
                // disabled provider is skipped.
                if (location == null && locationManager.isProviderEnabled(provider)) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    /**
     * Call this and getLongitude only after canGetLocation returns true; otherwise location is
     * null.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    /**
     * Asks the user to turn location on in the settings.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("GPS settings");
        alertDialog.setMessage("Location is not available. Do you want to go to the settings menu?");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings through the stored context; this tracker's
                // location is not refreshed afterwards, so a new GPSTracker is needed to see the
                // change.
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
}
