/*
 * Checks the login screen against the test server. logInWith builds a fresh LoginActivity, types
 * the credentials and presses login. Tests then watch whether the activity finishes or stays, what
 * Session_management stores, and how MainActivity's side menu reacts before and after login.
 */
package com.syrilix;

import Fragment.Home_fragment;
import Fragment.Message_fragment;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import util.Session_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppHarness {

    private static LoginActivity logInWith(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void ownerEntriesOfTheSideMenuGoThroughTheLoginStep() throws Exception {
        final MainActivity main = startMain();
        openSideMenu(main, R.id.nav_msg);
        // While logged out, the messages entry only launches LoginActivity and leaves the home
        // screen in place.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown(main) instanceof Home_fragment);

        final LoginActivity login = logInWith("owner@example.com", "secret");
        // A successful login finishes the activity. Only then is the session checked for owner id
        // 1, after which the same menu entry opens the messages screen.
        waitFor(login::isFinishing);
        Session_management session = new Session_management(RuntimeEnvironment.getApplication());
        assertTrue(session.isLoggedIn());
        assertEquals("1", session.getUserDetails().get("user_id"));

        openSideMenu(main, R.id.nav_msg);
        assertTrue(shown(main) instanceof Message_fragment);
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndStays() throws Exception {
        LoginActivity login = logInWith("owner@example.com", "wrong");
        // The toast carries the server's error text; the screen stays open and no session is
        // stored.
        waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(new Session_management(login).isLoggedIn());
    }
}
