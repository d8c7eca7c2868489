/*
 * Stores the logged-in user in private shared preferences: a login flag plus the four fields named
 * in USER_KEYS. createLoginSession writes them, while isLoggedIn and getUserDetails read them
 * back. checkLogin sends the user to LoginActivity when the flag is unset.
 */
package util;

import Config.BaseURL;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syrilix.LoginActivity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The logged-in user, kept in shared preferences under the BaseURL names.
 */
public class Session_management {

    private static final String[] USER_KEYS = {BaseURL.KEY_ID, BaseURL.KEY_NAME, BaseURL.KEY_EMAIL, BaseURL.KEY_MOBILE};

    private Context context;
    private SharedPreferences prefs;

    public Session_management(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(BaseURL.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void createLoginSession(JSONObject user) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(BaseURL.IS_LOGIN, true);
        for (String key : USER_KEYS) {
            // optString never returns null, so a key absent from the JSON is still written,
            // holding no text.
            editor.putString(key, user.optString(key));
        }
        editor.apply();
    }

    /**
     * Opens the login screen when nobody is logged in.
     */
    public void checkLogin() {
        if (!isLoggedIn()) {
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        for (String key : USER_KEYS) {
            // A key that was never written reads back as null.
            user.put(key, prefs.getString(key, null));
        }
        return user;
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(BaseURL.IS_LOGIN, false);
    }
}
