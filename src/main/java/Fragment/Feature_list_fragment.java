/*
 * Lists businesses for a category, city, search text or search category, all passed in through the
 * fragment arguments. The arguments are posted to the business endpoint, and the Gson-parsed reply
 * fills bussnes_modelList and a new adapter. A popup menu then works on that shared list and
 * adapter: "all" reloads from the server, "best" sorts by rounded rating, and "near" filters by
 * the locality the geocoder reports for the device's GPS position. The toolbar search view filters
 * the same adapter as the user types, and clearing it restores the full list.
 */
package Fragment;

import Adapter.Bussness_rv_adapter;

import Config.BaseURL;

import Model.Featured_model;

import android.app.Fragment;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.syrilix.AppController;
import com.syrilix.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConnectivityReceiver;
import util.CustomVolleyJsonRequest;
import util.GPSTracker;

public class Feature_list_fragment extends Fragment implements View.OnClickListener {
    private static String TAG = Feature_list_fragment.class.getSimpleName();
    private TextView tv_title;
    private ImageView iv_menu;
    private RecyclerView rv_bussness;
    /**
     * Defaults to an empty string, but Bundle.getString returns null for a missing key. The
     * request builder therefore checks each value for both null and empty.
     */
    private String cat_id = "";
    private String get_text = "";
    private String get_city_id = "";
    private String get_cat_search_id = "";
    /**
     * Stays null until the first successful load or a "best" sort. Code that filters through it
     * must cope with that.
     */
    Bussness_rv_adapter adapter;
    List<Featured_model> bussnes_modelList = new ArrayList<>();
    private AVLoadingIndicatorView progressbar;
    Comparator<Featured_model> bestRating;
    private String cat_title;

    public Feature_list_fragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.featured_list_activity, container, false);


        setHasOptionsMenu(true);
        // With no arguments bundle, the first getArguments() call throws. The exception is caught,
        // so every field keeps its default and cat_title stays null.
        try {
            cat_id = getArguments().getString("cat_id");
            cat_title = getArguments().getString("cat_title");
            get_text = getArguments().getString("get_text");
            get_city_id = getArguments().getString("get_city_id");
            get_cat_search_id = getArguments().getString("get_cat_search_id");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        iv_menu = v.findViewById(R.id.iv_feature_menu);
        rv_bussness = v.findViewById(R.id.rv_feature_list);
        progressbar = v.findViewById(R.id.progressbar);
        tv_title = v.findViewById(R.id.tv_feature_title);

        tv_title.setText(cat_title);


        RecyclerView.LayoutManager layout_manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rv_bussness.setLayoutManager(layout_manager);
        rv_bussness.setItemAnimator(new DefaultItemAnimator());


        iv_menu.setOnClickListener(this);

        // When offline, no load is attempted and no message is shown, so the list stays empty
        // until "all" is chosen while connected.
        if (ConnectivityReceiver.isConnected()) {
            makeGetBussnessRequest(cat_id, get_city_id, get_text, get_cat_search_id);
        }
        return v;
    }


    @Override
    public void onClick(View view) {

        PopupMenu popup = new PopupMenu(getActivity(), iv_menu, Gravity.CENTER);
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.featured_menu_list, popup.getMenu());
        //adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.all:
                        // Re-requests with the original arguments. This is the way back to the
                        // server's order after a sort or filter.
                        if (ConnectivityReceiver.isConnected()) {
                            makeGetBussnessRequest(cat_id, get_city_id, get_text, get_cat_search_id);
                        }
                        return true;
                    case R.id.best:
                        // Each rating is rounded to the nearest whole number and the result is rhs
                        // minus lhs, which sorts highest first. For example, rhs 4.6 becomes 5 and
                        // lhs 3.2 becomes 3, giving 2, so lhs goes after rhs. Ratings 4.4 and 3.6
                        // both round to 4, so they compare equal and keep their relative order.
                        bestRating = new Comparator<Featured_model>() {
                            @Override
                            public int compare(Featured_model lhs, Featured_model rhs) {
                                return (int) Math.round(Double.valueOf(rhs.getAvg_rating())) - (int) Math.round(Double.valueOf(lhs.getAvg_rating()));
                            }
                        };
                        // Sorts the shared list in place. Clearing the search box later rebuilds
                        // the adapter from this sorted order rather than the server's order.
                        Collections.sort(bussnes_modelList, bestRating);
                        adapter = new Bussness_rv_adapter(bussnes_modelList, getActivity());
                        rv_bussness.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        return true;
                    case R.id.near:
                        try {
                            // These zeros are only placeholders; they are replaced only when a
                            // location is available and are never used otherwise.
                            Double myLatitude = 0.0;
                            Double myLongitude = 0.0;

                            GPSTracker gpsTracker = new GPSTracker(getActivity());
                            if (gpsTracker.canGetLocation()) {

                                myLatitude = gpsTracker.getLatitude();
                                myLongitude = gpsTracker.getLongitude();

                                // The geocoder is given an Arabic locale, so the locality used as
                                // filter text comes back in that language wherever the service has
                                // it.
                                Locale locale = new Locale("ar");
                                Log.d("Display language = ", locale.getDisplayLanguage() + "");

                                Geocoder geocoder = new Geocoder(getActivity(), locale);
                                // Only the first match is requested, and its locality becomes the
                                // filter text; no match leaves the list as it is. Geocoder throws
                                // IOException when the lookup service or the network is unavailable.
                                List<Address> addresses = geocoder.getFromLocation(myLatitude, myLongitude, 1);
                                String  place= addresses.isEmpty() ? null : addresses.get(0).getLocality();
                                Log.e(TAG, "onMenuItemClick: "+place );

                                if (place != null && place.length() > 0 && !place.isEmpty()) {
                                    // If nothing has loaded yet, adapter is null. The
                                    // NullPointerException is then caught below, and the list is
                                    // left unchanged.
                                    adapter.filter(bussnes_modelList, place);

                                }
                            }else{
                                // Without a usable location, the user is prompted to turn location
                                // on and no filtering happens.
                                gpsTracker.showSettingsAlert();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }

                        return true;
                    // "most" has no behaviour; it only consumes the click.
                    case R.id.most:
                        return true;



                }
                return onMenuItemClick(item);
            }
        });

        popup.show();
    }


    /**
     * Making json object request
     */
    private void makeGetBussnessRequest(String category_id, String city_id, String serch_text, String type_search) {
        // Pre-request Loading...
        showpDialog();

        Log.e(TAG, serch_text + "," + city_id + "," + type_search);

        Map<String, String> params = new HashMap<>();

        // Each value is sent only when it is non-empty, so the server never receives blank keys.
        if (category_id != null && !category_id.isEmpty()) {
            params.put("cat_id", category_id);
        }

        if (serch_text != null && !serch_text.isEmpty()) {
            params.put("search", serch_text);
        }

        if (city_id != null && !city_id.isEmpty()) {
            params.put("city_id", city_id);
        }

        if (type_search != null && !type_search.isEmpty()) {
            // This uses the same "cat_id" key, so a non-empty type_search overrides the category.
            // For example, cat_id "3" with type_search "7" sends cat_id=7.
            params.put("cat_id", type_search);
        }

        Log.e(TAG, params.toString());


        CustomVolleyJsonRequest jsonPreq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.GET_BUSINESS, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    // The key "responce" is used as the server spells it. When it is false, the
                    // current list and adapter are kept. Once the screen is left, nothing is built.
                    boolean status = response.getBoolean("responce");
                    if (status && getActivity() != null) {

                        Type type = new TypeToken<List<Featured_model>>() {
                        }.getType();
                        Gson gson = new Gson();

                        // Replaces the shared list; the sort, near filter and search all act on
                        // this new reference from now on.
                        bussnes_modelList = gson.fromJson(response.getString("data"), type);

                        // Building a new adapter also discards any filter or sort that was applied
                        // earlier.
                        adapter = new Bussness_rv_adapter(bussnes_modelList, getActivity());
                        rv_bussness.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        if (bussnes_modelList.isEmpty()) {
                            Toast.makeText(getActivity(), "Bussiness are not Availble", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called after the try/catch so the loading indicator is hidden even when the
                // reply cannot be parsed.
                hidepDialog();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Guards against showing a toast after the fragment has been detached, since
                // getActivity() would be null.
                if (getActivity() != null) Toast.makeText(getActivity(),error.getMessage(),Toast.LENGTH_SHORT).show();

                // hiding the progress dialog after all task complete.
                hidepDialog();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonPreq,
                "json_obj_req");
    }

    private void showpDialog() {
        progressbar.show();
    }

    private void hidepDialog() {
        progressbar.hide();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The search item and the check action come from the host activity's menu; this screen
        // shows the first and hides the second.
        MenuItem item = menu.findItem(R.id.app_bar_search);
        item.setVisible(true);
        menu.findItem(R.id.action_check).setVisible(false);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.app_bar_search));
        final SearchManager searchManager = (SearchManager)
                getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The searchable configuration is looked up for the host activity's component and attached
        // to the search view.
        final SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
        searchView.setSearchableInfo(searchableInfo);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {

                // Non-empty text filters the full loaded list, once there is one. Clearing the box
                // rebuilds the adapter so that everything shows again.
                if (newText.length() > 0 && !newText.isEmpty()) {

                    // Before the first load, adapter is null, so typing does nothing.
                    if (adapter != null) adapter.filter(bussnes_modelList, newText);

                } else {
                    adapter = new Bussness_rv_adapter(bussnes_modelList, getActivity());
                    rv_bussness.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                // Returning false leaves the search view's default handling in place. On submit,
                // that default is to fire a search using the searchable configuration set above.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

    }

}
