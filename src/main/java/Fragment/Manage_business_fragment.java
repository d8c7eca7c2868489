/*
 * Lists the logged-in user's own businesses and refetches them on every resume and on
 * pull-to-refresh. onRefresh is the single entry point. It checks connectivity and then posts the
 * user id. The request turns the refresh spinner on, and both callbacks turn it off again. Each
 * successful response swaps in a new Manage_business_rv_adapter, so the list reflects the server
 * after a business is added and the user comes back.
 */
package Fragment;

import Adapter.Manage_business_rv_adapter;

import Config.BaseURL;

import Model.Featured_model;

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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.syrilix.AppController;
import com.syrilix.MainActivity;
import com.syrilix.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConnectivityReceiver;
import util.CustomVolleyJsonRequest;
import util.Session_management;

/**
 * The logged-in user's own businesses, fetched on every resume and pull-to-refresh. The add
 * button opens Add_business_fragment.
 */
public class Manage_business_fragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static String TAG = Manage_business_fragment.class.getSimpleName();
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rv_bussness;
    /**
     * Read once from the saved session. MainActivity opens this screen only when a user is logged
     * in, so the id is expected to be present.
     */
    private String getuser_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.manage_business_activity, container, false);

        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.side_my_business));
        getuser_id = new Session_management(getActivity()).getUserDetails().get(BaseURL.KEY_ID);

        rv_bussness = v.findViewById(R.id.rv_manage_business_list);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        ((TextView) v.findViewById(R.id.tv_manage_business_title)).setText("My Business List");

        v.findViewById(R.id.fab_manage_business_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().beginTransaction().replace(R.id.contentPanel, new Add_business_fragment())
                        .addToBackStack(null).commit();
            }
        });

        // Vertical and not reversed: the first business from the server appears at the top.
        rv_bussness.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rv_bussness.setItemAnimator(new DefaultItemAnimator());
        // A pull gesture calls onRefresh, the same path onResume uses.
        swipeRefreshLayout.setOnRefreshListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so swipeRefreshLayout and getuser_id are already set.
        // This gives one fetch on first display and another each time the user returns, for
        // example by pressing Back from Add_business_fragment.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // When offline, the spinner is never started, so a pull just shows the connection toast.
        // SwipeRefreshLayout's own pull indicator may still be showing in that case.
        if (ConnectivityReceiver.isConnected()) {
            makeGetBusinessListRequest(getuser_id);
        } else {
            ((MainActivity) getActivity()).onNetworkConnectionChanged(false);
        }
    }

    private void makeGetBusinessListRequest(String user_id) {
        // Set here as well as by the gesture, so the fetch started from onResume shows progress
        // too.
        swipeRefreshLayout.setRefreshing(true);

        Map<String, String> params = new HashMap<>();
        params.put("user_id", user_id);

        CustomVolleyJsonRequest jsonReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.GET_BUSSINESSLIST, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    // getActivity() is null once the fragment is detached. Skipping then avoids
                    // building an adapter with a null context.
                    if (response.getBoolean("responce") && getActivity() != null) {
                        List<Featured_model> list = new Gson().fromJson(response.getString("data"),
                                new TypeToken<List<Featured_model>>() {
                                }.getType());
                        // The old adapter is replaced, never appended to, so repeated refreshes
                        // show each business once.
                        rv_bussness.setAdapter(new Manage_business_rv_adapter(list, getActivity()));
                        if (list.isEmpty()) {
                            Toast.makeText(getActivity(), "Business not Availble", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try/catch so the spinner stops even when "responce" is false or
                // the JSON is malformed.
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Only timeouts and lost connections get a message. Other errors, such as HTTP
                // failures, are only logged, but the spinner still stops.
                if ((error instanceof TimeoutError || error instanceof NoConnectionError) && getActivity() != null) {
                    Toast.makeText(getActivity(), "Connection Time out", Toast.LENGTH_SHORT).show();
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        AppController.getInstance().addToRequestQueue(jsonReq, "json_obj_mng_business_req");
    }
}
