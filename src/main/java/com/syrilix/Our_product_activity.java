package com.syrilix;

import Adapter.Our_product_gv_adapter;

import Config.BaseURL;

import Model.Cataloge_model;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConnectivityReceiver;
import util.CustomVolleyJsonRequest;

/**
 * The catalogue items of one business, named by the "bus_id" extra, in a grid.
 */
public class Our_product_activity extends AppCompatActivity {

    private static String TAG = Our_product_activity.class.getSimpleName();

    private GridView gv_product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.our_product_activity);
        setTitle(getIntent().getStringExtra("bus_title"));

        gv_product = findViewById(R.id.gv_our_product);
        findViewById(R.id.fab_cataloge_add).setVisibility(View.GONE);

        if (ConnectivityReceiver.isConnected()) {
            makeGetProductRequest(getIntent().getStringExtra("bus_id"));
        }
    }

    private void makeGetProductRequest(String bus_id) {
        Map<String, String> params = new HashMap<>();
        params.put("business_id", bus_id);

        CustomVolleyJsonRequest jsonReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.GET_CATALOGE_BY_BUSSINESS, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    if (response.getBoolean("responce")) {
                        List<Cataloge_model> list = new Gson().fromJson(response.getString("data"),
                                new TypeToken<List<Cataloge_model>>() {
                                }.getType());
                        gv_product.setAdapter(new Our_product_gv_adapter(Our_product_activity.this, list));
                        if (list.isEmpty()) {
                            Toast.makeText(Our_product_activity.this, "Product not Availble", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(Our_product_activity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        AppController.getInstance().addToRequestQueue(jsonReq, "json_product_req");
    }
}
