/*
 * Shows the reviews of one business, named by the "bus_id" extra, and lets a logged-in user add a
 * review. onCreate wires the views and loads the list. A pull-to-refresh and a successful add both
 * go back through makeGetReview, which posts the business id and rebuilds the RecyclerView adapter
 * from the "data" array. Adding runs showDialog, then makeAddReview. Two indicators are kept
 * apart: the swipe spinner tracks list loads, and the AVLoadingIndicatorView tracks adding a
 * review. Requests started from onCreate, a pull or the dialog are skipped without a message when
 * offline.
 */
package com.syrilix;

import Adapter.Review_rv_adapter;

import Config.BaseURL;

import Model.Review_model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.daimajia.swipe.util.Attributes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConnectivityReceiver;
import util.CustomVolleyJsonRequest;
import util.Session_management;

public class Review_activity extends Activity implements SwipeRefreshLayout.OnRefreshListener {
    private static String TAG = Review_activity.class.getSimpleName();

    private RecyclerView rv_review;

    private TextView tv_add_review;

    /**
     * Business id read once from the launching intent. Every fetch and add in this class uses it,
     * so it must be set before any request.
     */
    private String getbus_id;

    /**
     * Shown only while a review is being added; list loads use the swipe layout's own spinner
     * instead.
     */
    private AVLoadingIndicatorView progressbar;
    private SwipeRefreshLayout swipeRefreshLayout;

    Session_management sessionManagement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_activity);

        sessionManagement = new Session_management(this);

        tv_add_review = (TextView) findViewById(R.id.tv_review_add);

        progressbar = (AVLoadingIndicatorView) findViewById(R.id.progressbar);

        rv_review = (RecyclerView) findViewById(R.id.rv_review);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        //setup Recycleview layout
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv_review.setLayoutManager(layoutManager);
        rv_review.setItemAnimator(new DefaultItemAnimator());

        // A user who is not logged in goes through checkLogin instead of the dialog, so the dialog
        // only opens for a logged-in session.
        tv_add_review.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sessionManagement.isLoggedIn()) {
                    showDialog();
                } else {
                    sessionManagement.checkLogin();
                }
            }
        });

        // Starts with the add-review indicator hidden; only showpDialog, called from
        // makeAddReview, brings it back.
        hidepDialog();

        Bundle b = getIntent().getExtras();

        // Callers must put "bus_id" in the intent extras. Without any extras, b is null and this
        // line throws.
        getbus_id = b.getString("bus_id");

        //Review List
        if (ConnectivityReceiver.isConnected()) {

            // With no connection the list just stays empty and no message is shown; the user can
            // pull to try again.
            makeGetReview(getbus_id);
        }

        // Pull gestures call onRefresh below, which repeats the same fetch for getbus_id.
        swipeRefreshLayout.setOnRefreshListener(this);

        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_dark,
                android.R.color.darker_gray,
                android.R.color.holo_blue_dark,
                android.R.color.holo_red_light);


    }


    @Override
    public void onRefresh() {
        // Fetching data from server; offline, the pull's spinner is stopped at once
        if (ConnectivityReceiver.isConnected()) {

            makeGetReview(getbus_id);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Builds the add-review dialog with a comment box and a rating bar. The positive button sends
     * the review only when the comment is non-empty and the device is online; otherwise the dialog
     * closes and nothing is sent. The user id is read from the session, which the click handler
     * has already checked.
     */
    private void showDialog() {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.rating_dialog, (ViewGroup) findViewById(R.id.ll_rating_dialog_layout));


        final EditText et_comment = (EditText) v.findViewById(R.id.et_rating_dialog_comment);

        final RatingBar ratingBar = (RatingBar) v.findViewById(R.id.rb_rating_dialog);

        builder.setView(v);

        //Click a Add Review Button
        builder.setPositiveButton("Add Review", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String user_msg = et_comment.getText().toString();

                // An empty comment is dropped silently, even if a rating was chosen.
                if (!user_msg.isEmpty()) {

                    //get user id from sharePreference
                    HashMap<String, String> user = sessionManagement.getUserDetails();
                    String get_user_id = user.get("user_id");

                    //round rating
                    String rand_rate = String.valueOf(Math.round(ratingBar.getRating()));

                    // Add Rating
                    if (ConnectivityReceiver.isConnected()) {

                        // The rating sent is the bar value rounded half up to a whole number, so
                        // 3.5 stars gives "4" and 2.4 gives "2". When offline, the review is
                        // discarded along with the dialog.
                        makeAddReview(getbus_id, get_user_id, user_msg, rand_rate);
                    }


                }
            }
        });

        //Click a Cancle Button
        builder.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });


        //Set color of Alertdialog button text
        final AlertDialog dialog = builder.create();
        // The dialog's buttons exist only once it is shown, so the Cancel text colour is set in
        // the show listener rather than right after create.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);

            }
        });

        dialog.show();


    }

    /**
     * GET Review
     */

    private void makeGetReview(String bus_id) {

        // indicate the current loading item
        swipeRefreshLayout.setRefreshing(true);

        // Posts business_id and expects a reply with a "responce" boolean and a "data" JSON array.
        // On true, the list gets a new adapter; on false or malformed JSON the previous rows stay.
        // The spinner started above is stopped after the catch, and in the error listener for
        // network failures.
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("business_id", bus_id);

        CustomVolleyJsonRequest jsonObjReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.GET_REVIEW, postParam, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    Boolean res = response.getBoolean("responce");

                    if (res) {

                        // Parsing json
                        List<Review_model> reviewModels = new ArrayList<>();

                        Gson gson = new Gson();
                        // An anonymous TypeToken subclass keeps the generic List<Review_model>
                        // type that erasure would lose, so Gson builds Review_model items rather
                        // than maps.
                        Type listType = new TypeToken<List<Review_model>>() {
                        }.getType();
                        String data = response.getString("data");


                        reviewModels = gson.fromJson(data, listType);

                        // pass results to our RecycleView
                        Review_rv_adapter adapter = new Review_rv_adapter(reviewModels);

                        // Single mode lets only one row's swipe layout be open at a time.
                        adapter.setMode(Attributes.Mode.Single);

                        // A fresh adapter is set on every load, so a refresh replaces the old rows
                        // rather than appending to them.
                        rv_review.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        // An empty array still clears the old rows, and a toast then says there
                        // are none.
                        if (reviewModels.isEmpty()) {

                            Toast.makeText(Review_activity.this, "Review not Availble", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Placed after the try, so a malformed response still stops the refresh animation.
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                Toast.makeText(Review_activity.this, error.getMessage(),
                        Toast.LENGTH_SHORT).show();

                // stop the refresh animation
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_review_req");

    }

    /**
     * Adding Add Review
     */
    private void makeAddReview(String bus_id, String user_id, String comment, String rate) {

        // Both callbacks hide this indicator again: after the try in onResponse, and in the error
        // listener. All four fields are posted as strings.
        showpDialog();

        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("business_id", bus_id);
        postParam.put("user_id", user_id);
        postParam.put("comment", comment);
        postParam.put("rating", rate);

        CustomVolleyJsonRequest jsonObjReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.ADD_REVIEW, postParam, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    Boolean res = response.getBoolean("responce");

                    if (res) {

                        String data = response.getString("data");
                        Toast.makeText(Review_activity.this, "" + data, Toast.LENGTH_SHORT).show();
                        // After a successful add, the list is fetched again so the new review
                        // appears; this also starts the swipe spinner.
                        makeGetReview(getbus_id);


                    } else {

                        // On failure the server's "error" text is toasted. A missing key throws
                        // JSONException, which is only logged.
                        String error = response.getString("error");
                        Toast.makeText(Review_activity.this, "" + error, Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                hidepDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                Toast.makeText(Review_activity.this, error.getMessage(),
                        Toast.LENGTH_SHORT).show();


                hidepDialog();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_add_review_req");

    }

    private void showpDialog() {

        progressbar.show();
    }

    private void hidepDialog() {

        progressbar.hide();
    }
}
