/*
 * Lists one business's catalogue items in a grid and opens Add_cataloge_fragment to add or edit
 * one. The business id and title come in through the fragment arguments and go out again in every
 * bundle built here. The network fetch is a static method taking its own Context and GridView, so
 * an activity can fill an identical grid without this fragment. Its success callback sets a new
 * Our_product_gv_adapter, and its error callback only logs and shows a toast.
 */
package Fragment;

import Adapter.Our_product_gv_adapter;

import Config.BaseURL;

import Model.Cataloge_model;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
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

/**
 * The catalogue items of one of the owner's businesses. The add button and a tap on an item open
 * Add_cataloge_fragment, the latter prefilled for editing.
 */
public class Cataloge_fragment extends Fragment {
    private static String TAG = Cataloge_fragment.class.getSimpleName();
    /**
     * Read from the arguments in onCreateView and added by openCataloge to every bundle, so the
     * add/edit screen always knows which business it belongs to.
     */
    private String getbus_id, bus_title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.our_product_activity, container, false);
        // The fragment must be created with arguments holding "bus_id" and "bus_title"; with no
        // arguments at all, getArguments() returns null and this line throws.
        getbus_id = getArguments().getString("bus_id");
        bus_title = getArguments().getString("bus_title");
        ((MainActivity) getActivity()).setTitle(bus_title);

        GridView gv_cataloge = view.findViewById(R.id.gv_our_product);
        view.findViewById(R.id.fab_cataloge_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty bundle means a new item: Add_cataloge_fragment then gets only the two
                // business keys that openCataloge adds.
                openCataloge(new Bundle());
            }
        });
        gv_cataloge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The cast relies on the grid's adapter returning Cataloge_model objects from
                // getItem.
                Cataloge_model model = (Cataloge_model) parent.getItemAtPosition(position);
                // Each of the item's six fields is copied under its own key, so the edit screen
                // needs nothing but this bundle to fill its form.
                Bundle bundle = new Bundle();
                bundle.putString("cat_title", model.getCatalog_title());
                bundle.putString("cat_desc", model.getCatalog_description());
                bundle.putString("category_id", model.getCategory_id());
                bundle.putString("cat_id", model.getId());
                bundle.putString("cat_image", model.getImage_name());
                bundle.putString("status", model.getStatus());
                openCataloge(bundle);
            }
        });

        // When offline, no request is sent and MainActivity shows the connection toast. The grid
        // then stays empty until this view is created again.
        if (ConnectivityReceiver.isConnected()) {
            makeGetCatalogeRequest(getActivity(), gv_cataloge, getbus_id);
        } else {
            ((MainActivity) getActivity()).onNetworkConnectionChanged(false);
        }
        return view;
    }

    private void openCataloge(Bundle bundle) {
        // The business keys are put last, so they override any same-named keys the caller already
        // set.
        bundle.putString("bus_id", getbus_id);
        bundle.putString("bus_title", bus_title);
        Fragment fragment = new Add_cataloge_fragment();
        fragment.setArguments(bundle);
        // Because of the back-stack entry, Back returns here. This fragment's view is then
        // recreated, so onCreateView fetches the list again and shows any new or edited item.
        getFragmentManager().beginTransaction().replace(R.id.contentPanel, fragment).addToBackStack(null).commit();
    }

    /**
     * Fills the grid with the business's catalogue items. Our_product_activity shows them the same
     * way.
     */
    public static void makeGetCatalogeRequest(final Context context, final GridView grid, String bus_id) {
        // The server takes the business id as the form field "business_id" in a POST body.
        Map<String, String> params = new HashMap<>();
        params.put("business_id", bus_id);

        CustomVolleyJsonRequest jsonReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.GET_CATALOGE_BY_BUSSINESS, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    // "responce" is the key exactly as the server sends it. When it is false,
                    // nothing happens: the grid keeps its previous adapter and no message is
                    // shown.
                    if (response.getBoolean("responce")) {
                        // Gson fills each Cataloge_model by matching JSON keys to field names,
                        // such as "catalog_title" to catalog_title.
                        List<Cataloge_model> list = new Gson().fromJson(response.getString("data"),
                                new TypeToken<List<Cataloge_model>>() {
                                }.getType());
                        // A fresh adapter replaces whatever the grid showed before, so a refetch
                        // never doubles the items.
                        grid.setAdapter(new Our_product_gv_adapter(context, list));
                        // An empty list still sets the adapter, which clears the grid, and then
                        // the toast tells the user there is nothing to show.
                        if (list.isEmpty()) {
                            Toast.makeText(context, "Catalogue not Availble", Toast.LENGTH_SHORT).show();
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
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // The tag lets the shared queue cancel this request by name. AppController falls back to
        // its own tag only when the tag is empty.
        AppController.getInstance().addToRequestQueue(jsonReq, "json_cataloge_req");
    }
}
