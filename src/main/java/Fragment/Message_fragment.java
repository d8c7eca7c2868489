/*
 * Shows a swipe-refreshable list of messages fetched from the server, either for the signed-in
 * user or, when the fragment was opened with a "bus_id" argument, for that business. onCreateView
 * reads both ids once into fields, and onCreateView and onRefresh then make the same choice: a
 * null business id selects makeGetMessage with the user id, and anything else selects
 * makeGetMessageBussiness. Each request method turns the refresh spinner on and posts one
 * parameter. On a successful reply it parses the "data" array with Gson into a fresh adapter that
 * replaces the previous one. Each response and error callback of both requests ends by turning the
 * spinner off.
 */
package Fragment;

import Adapter.Message_rv_adapter;

import Config.BaseURL;

import Model.Message_model;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.daimajia.swipe.util.Attributes;
import com.syrilix.AppController;
import com.syrilix.MainActivity;
import com.syrilix.R;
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
import util.Session_management;

public class Message_fragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static String TAG = Message_fragment.class.getSimpleName();
    private RecyclerView rv_message;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Filled in onCreateView and read again on every refresh; getbus_id stays null unless the
     * arguments carry "bus_id", and that null is what routes loading to the per-user list.
     */
    private  String getuserid, getbus_id;
    Session_management sessionManagement;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_activity, container, false);
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.side_msg));
        sessionManagement = new Session_management(getActivity());

        rv_message = (RecyclerView) view.findViewById(R.id.rv_msg);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        rv_message.setLayoutManager(new LinearLayoutManager(getActivity()));


        // get user detail by session manager
        HashMap<String, String> user = sessionManagement.getUserDetails();
        // Read in every case, though it is only sent when no business id is given.
        getuserid = user.get("user_id");

        // With no arguments at all getArguments() returns null and the call throws; the catch
        // leaves getbus_id null, so the fragment falls back to the user's messages. A bundle
        // without the key gives null the same way.
        try {
            getbus_id = getArguments().getString("bus_id");
        }catch (NullPointerException e)
        {e.printStackTrace();}
        // Offline, no request is made and the list stays empty; the activity is told the
        // connection is down instead.
        if(ConnectivityReceiver.isConnected()){
            // check bussiness id and get message according to send id
            if(getbus_id == null)
                makeGetMessage(getuserid);
            else
                makeGetMessageBussiness(getbus_id);

        }else {
            ((MainActivity) getActivity()).onNetworkConnectionChanged(false);
        }

        // Registered after the first load has already started; that load's own setRefreshing(true)
        // shows the spinner without any pull gesture.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_dark,
                android.R.color.darker_gray, android.R.color.holo_blue_dark,
                android.R.color.holo_red_light);


        return view;
    }

    /**
     * A pull repeats the id choice from onCreateView without rereading the ids, so the list keeps
     * following the source chosen when the view was created.
     */
    @Override
    public void onRefresh() {

       if(ConnectivityReceiver.isConnected()){
           // check bussiness id and get message according to send id
           if(getbus_id == null)
               makeGetMessage(getuserid);
           else
               makeGetMessageBussiness(getbus_id);
       }else {
           ((MainActivity) getActivity()).onNetworkConnectionChanged(false);
       }

    }

    private void makeGetMessage(String id) {
        // Set here rather than left to the pull gesture, so the first load from onCreateView shows
        // the spinner too; the response and error callbacks are the only places it is cleared.
        swipeRefreshLayout.setRefreshing(true);
        Map<String, String> params = new HashMap<>();
        params.put("user_id",id);

        CustomVolleyJsonRequest jsonRequest = new CustomVolleyJsonRequest(Request.Method.POST, BaseURL.GET_MESSAGELIST, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
               try{
                   // A reply whose "responce" flag is false leaves the current adapter and rows
                   // untouched, and only the spinner is reset below. A missing flag or missing
                   // "data" throws JSONException, which is printed and likewise leaves the list as
                   // it was.
                   if (response.getBoolean("responce")){
                       List<Message_model> list = new ArrayList<>();
                       Gson gson = new Gson();
                       Type listType = new TypeToken<List<Message_model>>(){}.getType();
                       // The empty ArrayList above is replaced by Gson's result; "data" is read
                       // back as a JSON string and parsed as an array of Message_model.
                       list = gson.fromJson(response.getString("data"),listType);

                       // A new adapter per reply, rather than updating the old one, so every
                       // successful load fully replaces the rows.
                       Message_rv_adapter mAdapter = new Message_rv_adapter(list);
                       // Single mode lets only one row's swipe layout be open at a time; the
                       // business list below sets no mode and keeps the adapter's default.
                       mAdapter.setMode(Attributes.Mode.Single);
                       rv_message.setAdapter(mAdapter);
                       mAdapter.notifyDataSetChanged();
                       // An empty reply still installs an empty adapter, so the old rows are
                       // cleared before the toast appears. A screen already left has no activity
                       // to show it.
                       if (list.isEmpty() && getActivity() != null){

                           Toast.makeText(getActivity(), "Message not Availble", Toast.LENGTH_SHORT).show();
                       }
                   }

               }catch (JSONException e)
               {e.printStackTrace();}

                // Outside the try, so the spinner stops whether the reply succeeded, reported
                // failure, or failed to parse.
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                // Only timeouts and missing connections produce a toast, and only while the screen
                // is still shown (left, it has no activity). Any other error is just logged.
                if ((error instanceof TimeoutError || error instanceof NoConnectionError) && getActivity() != null) {
                    Toast.makeText(getActivity(), "Connection Time out", Toast.LENGTH_SHORT).show();
                }

                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // Both request methods use the same tag, so cancelling "json_message_req" on the queue
        // drops either kind.
        AppController.getInstance().addToRequestQueue(jsonRequest,"json_message_req");
    }

    /**
     * Mirrors makeGetMessage for a business: same reply handling and spinner rules, but a
     * different endpoint, the "business_id" field, and no swipe mode on the adapter.
     */
    private void makeGetMessageBussiness(String id) {
        swipeRefreshLayout.setRefreshing(true);
        Map<String, String> params = new HashMap<>();
        params.put("business_id",id);

        CustomVolleyJsonRequest jsonRequest = new CustomVolleyJsonRequest(Request.Method.POST, BaseURL.GET_MESSAGE_BY_BUSSINESS, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try{
                    if (response.getBoolean("responce")){
                        List<Message_model> list = new ArrayList<>();
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<Message_model>>(){}.getType();
                        list = gson.fromJson(response.getString("data"),listType);

                        Message_rv_adapter mAdapter = new Message_rv_adapter(list);
                        rv_message.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                        if (list.isEmpty() && getActivity() != null){

                            Toast.makeText(getActivity(), "Message not Availble", Toast.LENGTH_SHORT).show();
                        }
                    }

                }catch (JSONException e)
                {e.printStackTrace();}

                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                if ((error instanceof TimeoutError || error instanceof NoConnectionError) && getActivity() != null) {
                    Toast.makeText(getActivity(), "Connection Time out", Toast.LENGTH_SHORT).show();
                }

                swipeRefreshLayout.setRefreshing(false);
            }
        });
        AppController.getInstance().addToRequestQueue(jsonRequest,"json_message_req");
    }


}
