/*
 * Fetches all categories with a GET request and lists their titles. A tap opens either a
 * subcategory screen or a business list. The same JSON array is parsed twice. Category objects
 * keep the nested subcategories for the tap handler. Category_sub_data rows feed the adapter,
 * which needs only titles. Both lists come from one array in one order, so a row's position also
 * indexes the categories field.
 */
package Fragment;

import Adapter.Subcategory_rv_home_adapter;

import Config.BaseURL;

import Model.Category;
import Model.Category_sub_data;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.syrilix.AppController;
import com.syrilix.MainActivity;
import com.syrilix.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConnectivityReceiver;
import util.RecyclerTouchListener;

/**
 * The first screen: the categories. A category with subcategories opens Subcategory_home, one
 * without opens its business list.
 */
public class Home_fragment extends Fragment {
    private static String TAG = Home_fragment.class.getSimpleName();
    private RecyclerView rv_cat;
    /**
     * Starts empty and is replaced when the response arrives. Rows exist only after that, so every
     * tap indexes a list of the same size as the adapter's.
     */
    private List<Category> categories = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subcategory_home, container, false);
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.app_name));
        rv_cat = view.findViewById(R.id.rv_sub_cat_home);
        rv_cat.setLayoutManager(new LinearLayoutManager(getActivity()));

        rv_cat.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), rv_cat, new RecyclerTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Category category = categories.get(position);
                Bundle bundle = new Bundle();
                Fragment fragment;
                // Gson leaves category_sub_datas null when a category's JSON has no such key, so
                // both null and empty lead to the business list.
                if (category.getCategory_sub_datas() != null && !category.getCategory_sub_datas().isEmpty()) {
                    fragment = new Subcategory_home();
                    Gson gson = new Gson();
                    // Round-trips through JSON because Category_sub_data is not Serializable and
                    // cannot go into a Bundle, while an ArrayList of HashMaps can. Each object
                    // becomes a map keyed by its field names; for example, id "7" and title "Cars"
                    // become {"id":"7","title":"Cars"} plus its other non-null fields, since Gson
                    // skips null fields by default.
                    ArrayList<HashMap<String, String>> list = gson.fromJson(gson.toJson(category.getCategory_sub_datas()),
                            new TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType());
                    bundle.putSerializable("category", list);
                } else {
                    // A category with no subcategories goes straight to its businesses, which are
                    // found by "cat_id".
                    fragment = new Feature_list_fragment();
                    bundle.putString("cat_id", category.getId());
                }
                // Both target screens get the category title, whichever branch was taken.
                bundle.putString("cat_title", category.getTitle());
                fragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.contentPanel, fragment).addToBackStack(null).commit();
            }

            // Long presses are ignored.
            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));

        if (ConnectivityReceiver.isConnected()) {
            makeGetCategoryRequest();
        } else {
            ((MainActivity) getActivity()).onNetworkConnectionChanged(false);
        }
        return view;
    }

    private void makeGetCategoryRequest() {
        // The null request body makes this a plain GET with no parameters.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, BaseURL.GET_CATEGORIES, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    if (response.getBoolean("responce")) {
                        Gson gson = new Gson();
                        String data = response.getString("data");
                        // categories is assigned before the adapter is set, so by the time any row
                        // can be tapped, the tap handler indexes the new list.
                        categories = gson.fromJson(data, new TypeToken<List<Category>>() {
                        }.getType());
                        List<Category_sub_data> rows = gson.fromJson(data, new TypeToken<List<Category_sub_data>>() {
                        }.getType());
                        rv_cat.setAdapter(new Subcategory_rv_home_adapter(rows));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // The response may arrive after the fragment has left its activity. The check
                // avoids making a Toast with a null context.
                if (getActivity() != null) Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "json_category_req");
    }
}
