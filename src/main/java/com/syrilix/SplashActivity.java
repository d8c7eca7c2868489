/*
 * Entry screen that moves on at once: onCreate calls go_next, which opens MainActivity and
 * finishes itself when a connection is reported, or else shows a long toast and stays here.
 */
package com.syrilix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import util.ConnectivityReceiver;
import util.Session_management;

public class SplashActivity extends AppCompatActivity {

    ConnectivityReceiver cd;

    private static int SPLASH_TIME_OUT = 3000;

    private Session_management sessionManagement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cd = new ConnectivityReceiver();


        go_next();

        sessionManagement = new Session_management(this);
    }


    /**
     * Go to next screen
     */
    public void go_next() {

        // get Internet status
        Boolean isInternetPresent = cd.isConnected();

        if (isInternetPresent) {

            startActivity(new Intent(SplashActivity.this, MainActivity.class));

            // finish removes the splash, so Back from MainActivity does not return to it.
            finish();

        } else {

            // Offline, this screen stays open, since go_next is called only from onCreate.
            Toast.makeText(getApplicationContext(), getString(R.string.internet_connection), Toast.LENGTH_LONG).show();
        }
    }
}
