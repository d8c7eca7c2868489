/*
 * Reports whether the device has an active network, reading the ConnectivityManager through the
 * application singleton.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrilix.AppController;

/**
 * Tells whether the device has a network connection right now.
 */
public class ConnectivityReceiver {

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppController.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network gives null, hence false; a network that is still connecting already
        // counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
