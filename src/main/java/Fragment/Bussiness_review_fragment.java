/*
 * Lists the reviews of one business and reloads them on swipe-to-refresh. onCreateView reads
 * bus_id from the arguments, sets up a vertical RecyclerView and requests reviews when connected,
 * and onRefresh repeats that request. Each successful response is parsed by Gson into Review_model
 * objects and shown through a new Review_rv_adapter that replaces the previous one. The swipe
 * layout's spinner acts as the loading indicator, so the separate progress bar is hidden at the
 * start.
 */
package Fragment;

import Adapter.Review_rv_adapter;

import Config.BaseURL;

import Model.Review_model;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.daimajia.swipe.util.Attributes;
import com.syrilix.AppController;
import com.syrilix.MainActivity;
import com.syrilix.R;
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

/**
 * Registers itself as the swipe layout's refresh listener.
 */
public class Bussiness_review_fragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static String TAG = Bussiness_review_fragment.class.getSimpleName();
    private AVLoadingIndicatorView progressbar;
    private RecyclerView rv_review;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Business id read once in onCreateView and reused by every refresh.
     */
    private String getbus_id;
    private RelativeLayout rl_add;
    Session_management sessionManagement;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.review_activity, container, false);

        ((MainActivity) getActivity()).setTitle("Reviews");
        sessionManagement = new Session_management(getActivity());
        rl_add = (RelativeLayout) rootView.findViewById(R.id.rl_review_add);
        progressbar = (AVLoadingIndicatorView) rootView.findViewById(R.id.progressbar);
        rv_review = (RecyclerView) rootView.findViewById(R.id.rv_review);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rv_review.setLayoutManager(layoutManager);
        rv_review.setItemAnimator(new DefaultItemAnimator());
        // The add-review row is hidden on this screen.
        rl_add.setVisibility(View.GONE);
        // Hidden because the swipe spinner shows loading instead.
        hidepDialog();

        // Needs an arguments bundle; getArguments() returns null without one, and this line then
        // throws.
        getbus_id = getArguments().getString("bus_id");

        // Offline, no request is made and the list stays empty until a refresh succeeds.
        if (ConnectivityReceiver.isConnected()) {
            makeGetReview(getbus_id);
        }

        /*
        * Sets up a SwipeRefreshLayout.OnRefreshListener that is invoked when the user
        * performs a swipe-to-refresh gesture.
        */
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_orange_dark,
                android.R.color.darker_gray,
                android.R.color.holo_blue_dark,
                android.R.color.holo_red_light);

        return rootView;
    }

    @Override
    public void onRefresh() {
        // Offline, the lost connection is reported through MainActivity and no request is made.
        if (ConnectivityReceiver.isConnected()) {
            makeGetReview(getbus_id);
        } else {
            ((MainActivity) getActivity()).onNetworkConnectionChanged(false);
        }
    }

    /**
     * POSTs the business id to the review endpoint and fills the list from the response.
     */
    private void makeGetReview(String bus_id) {
        // Started here so the first load also shows the spinner, not only gesture refreshes; both
        // callbacks turn it off.
        swipeRefreshLayout.setRefreshing(true);
        Map<String, String> params = new HashMap<String, String>();
        params.put("business_id", bus_id);
        CustomVolleyJsonRequest jsonObjReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.GET_REVIEW, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        try {

                            Boolean res = response.getBoolean("responce");
                            if (res) {
                                List<Review_model> reviewModels = new ArrayList<>();
                                Gson gson = new Gson();

                                Type listType = new TypeToken<List<Review_model>>() {
                                }.getType();
                                reviewModels = gson.fromJson(response.getString("data"), listType);
                                // adapter
                                Review_rv_adapter adapter = new Review_rv_adapter(reviewModels);
                                // Single mode of the swipe library keeps at most one row's swipe
                                // layout open at a time.
                                adapter.setMode(Attributes.Mode.Single);
                                // set adapter
                                rv_review.setAdapter(adapter);
                                adapter.notifyDataSetChanged();

                                // The activity check skips the toast if the fragment has been
                                // detached.
                                if (reviewModels.isEmpty() && getActivity() != null) {
                                    Toast.makeText(getActivity(), "Review not Availble", Toast.LENGTH_SHORT).show();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Placed outside the try so the spinner stops after a false responce or a
                        // JSONException; in those cases the previous adapter and list stay.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                if (getActivity() != null) Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "json_review_req");
    }

    private void hidepDialog() {
        progressbar.hide();
    }

}
