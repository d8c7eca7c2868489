/*
 * Shows the user's favorite businesses, fetched from the server using IDs held in the local
 * database. Both onResume and a swipe-to-refresh read the current favorite IDs through
 * DatabaseHandler and post them to the favorites endpoint. A successful reply is parsed with Gson
 * into favorite_modellist, and a new adapter is built from that list. The tap handler reads from
 * the same field, so a tapped position always maps to the list currently shown. It then opens the
 * business detail screen with that item's fields as intent extras.
 */
package Fragment;

import Adapter.Bussness_rv_adapter;

import Config.BaseURL;

import Model.Featured_model;

import android.app.Fragment;
import android.content.Intent;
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
import com.syrilix.ScrollingActivity;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConnectivityReceiver;
import util.CustomVolleyJsonRequest;
import util.DatabaseHandler;
import util.RecyclerTouchListener;

public class Favorite_fragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static String TAG = Favorite_fragment.class.getSimpleName();
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rv_bussness;
    private TextView tv_title;
    private FloatingActionButton fab_add;
    private FloatingActionMenu fab_menu;
    /**
     * Starts empty and is replaced by each successful response; the tap handler relies on it
     * holding exactly the items the current adapter shows.
     */
    private List<Featured_model> favorite_modellist = new ArrayList<>();
    private DatabaseHandler db;
    /**
     * Holds whatever string the database last returned; it is re-read before every request rather
     * than cached, so favorites changed elsewhere show up on the next load.
     */
    private String bus_ids;

    public Favorite_fragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.manage_business_activity, container, false);

        ((MainActivity) getActivity()).setTitle("Favorite");

        db = new DatabaseHandler(getActivity());
        rv_bussness = v.findViewById(R.id.rv_manage_business_list);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        tv_title = v.findViewById(R.id.tv_manage_business_title);
        fab_add = v.findViewById(R.id.fab_manage_business_add);
        fab_menu = v.findViewById(R.id.fab_manage_business_menu);

        // The shared layout carries a floating action menu that has no use on this screen, so it
        // is hidden immediately.
        fab_menu.hideMenu(true);
        tv_title.setText("My Business Favorite List");

        RecyclerView.LayoutManager layout_manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rv_bussness.setLayoutManager(layout_manager);
        rv_bussness.setItemAnimator(new DefaultItemAnimator());

        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_dark,
                android.R.color.darker_gray,
                android.R.color.holo_blue_dark,
                android.R.color.holo_red_light);


        // The position comes from the RecyclerView and indexes favorite_modellist directly. This
        // stays valid because the adapter is built from that same list reference in onResponse.
        rv_bussness.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), rv_bussness, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {

                Intent in=new Intent(getActivity(), ScrollingActivity.class);
                // Each extra is copied from the tapped item under a fixed key, and the receiving
                // activity must read the same keys. Note that "lang" carries the longitude.
                in.putExtra("bus_id",favorite_modellist.get(position).getBus_id());
                in.putExtra("bus_title", favorite_modellist.get(position).getBus_title());
                in.putExtra("user_name", favorite_modellist.get(position).getUser_fullname());
                in.putExtra("bus_address", favorite_modellist.get(position).getBus_address());
                in.putExtra("bus_desc", favorite_modellist.get(position).getBus_description());
                in.putExtra("bus_rate", favorite_modellist.get(position).getAvg_rating());
                in.putExtra("bus_contact", favorite_modellist.get(position).getBus_contact());
                in.putExtra("bus_logo",favorite_modellist.get(position).getBus_logo());
                in.putExtra("lat",favorite_modellist.get(position).getBus_latitude());
                in.putExtra("lang",favorite_modellist.get(position).getBus_longitude());
                in.putExtra("city", favorite_modellist.get(position).getCity_name());
                startActivity(in);
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));

        return v;
    }

    @Override
    public void onRefresh() {
        // Offline, no request is made and MainActivity is told the connection is down instead.
        if (ConnectivityReceiver.isConnected()) {
            bus_ids=db.getFavConcatString();
            makeGetFavoritelistRequest(bus_ids);
        } else {
            ((MainActivity) getActivity()).onNetworkConnectionChanged(false);
        }
    }

    /**
     * Requests the favorite businesses for the given comma-joined ids
     */
    private void makeGetFavoritelistRequest(String bus_ids) {
        // The spinner is switched on in code so that loads started from onResume show it too. Both
        // the success and error listeners switch it off again.
        swipeRefreshLayout.setRefreshing(true);


        Map<String, String> params=new HashMap<>();
        // The ID string is sent unchanged, including when it is empty.
        params.put("bus_ids",bus_ids);


        CustomVolleyJsonRequest jsonReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.GET_FAVORITE,params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    // The key "responce" is used as the server spells it. When it is false, the
                    // previous list and adapter stay on screen. Once the screen is left, nothing is built.
                    boolean status = response.getBoolean("responce");
                    if (status && getActivity() != null) {

                        Type type = new TypeToken<List<Featured_model>>() {
                        }.getType();
                        Gson gson = new Gson();

                        // Assigning a new list, rather than filling the old one, is safe because
                        // the click listener looks up the field at tap time.
                        favorite_modellist = gson.fromJson(response.getString("data"), type);


                        // A fresh adapter is created on every successful load instead of updating
                        // the previous one.
                        Bussness_rv_adapter adapter = new Bussness_rv_adapter(favorite_modellist, getActivity());
                        rv_bussness.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        if (favorite_modellist.isEmpty()) {
                            Toast.makeText(getActivity(), "Favorite List not Availble", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try/catch so that a JSONException from a malformed reply still
                // stops the refresh spinner.
                swipeRefreshLayout.setRefreshing(false);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Only timeouts and no-connection errors produce a toast. Other failures are
                // logged, and the spinner is stopped silently.
                if ((error instanceof TimeoutError || error instanceof NoConnectionError) && getActivity() != null) {
                    Toast.makeText(getActivity(), "Connection Time out", Toast.LENGTH_SHORT).show();
                }

                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonReq, "json_obj_mng_business_req");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment, including coming back from the detail screen, so
        // changes to favorites made there are reflected.
        if (ConnectivityReceiver.isConnected()) {
            bus_ids=db.getFavConcatString();
            makeGetFavoritelistRequest(bus_ids);
        } else {
            ((MainActivity) getActivity()).onNetworkConnectionChanged(false);
        }
    }
}
