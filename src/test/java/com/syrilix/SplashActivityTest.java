/*
 * Checks SplashActivity's choice at launch. With the harness's default network state, it starts
 * MainActivity and finishes. After goOffline, it starts nothing, stays open and shows the
 * internet_connection string as a Toast.
 */
package com.syrilix;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppHarness {

    @Test
    public void onlineOpensMainAndFinishes() {
        // setup() has already run create, start and resume, so the launch decision is made before
        // getNextStartedActivity is read.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineShowsNoConnectionAndStays() {
        goOffline();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        // The test compares against the string resource rather than a literal, so a change to that
        // text does not break it.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.internet_connection),
                ShadowToast.getTextOfLatestToast());
    }
}
