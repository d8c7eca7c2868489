/*
 * Lets a user log in. It posts the email and password typed in to the login endpoint. On success
 * it saves the returned user object with Session_management and finishes, which returns to the
 * screen underneath. On failure it stays open and shows the server's error text or the network
 * error message.
 */
package com.syrilix;

import Config.BaseURL;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConnectivityReceiver;
import util.CustomVolleyJsonRequest;
import util.Session_management;

/**
 * The login step: posts email and password, stores the user on success and closes.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText et_email, et_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(getString(R.string.login_title));

        et_email = findViewById(R.id.et_login_email);
        et_password = findViewById(R.id.et_login_password);

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConnectivityReceiver.isConnected()) {
                    // The text is sent exactly as typed, with no trimming or empty check, so the
                    // server decides whether it is valid.
                    makeLoginRequest(et_email.getText().toString(), et_password.getText().toString());
                } else {
                    // When offline, no request is made and the fields keep what the user typed.
                    Toast.makeText(LoginActivity.this, getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void makeLoginRequest(String email, String password) {
        Map<String, String> params = new HashMap<>();
        // The server expects the form fields "user_email" and "password".
        params.put("user_email", email);
        params.put("password", password);

        CustomVolleyJsonRequest jsonReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.GET_LOGIN, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("responce")) {
                        // The whole "data" object is handed to Session_management, which later
                        // supplies values such as the user id read by Manage_business_fragment.
                        new Session_management(LoginActivity.this).createLoginSession(response.getJSONObject("data"));
                        // Closing here is what takes the user back; nothing else is started.
                        finish();
                    } else {
                        // If the "error" key is missing, getString throws, and the catch below
                        // only logs it, so the user sees no message.
                        Toast.makeText(LoginActivity.this, "" + response.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network and HTTP failures; getMessage() can be null for some Volley
                // errors.
                Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // The tag lets the shared queue cancel this request by name.
        AppController.getInstance().addToRequestQueue(jsonReq, "json_login_req");
    }
}
