/*
 * Builds a search form from a free-text field and two spinners, city and category, whose choices
 * are loaded from the server when the view is created; on submit it opens Feature_list_fragment
 * with the chosen text and ids. Each spinner's first entry is a placeholder, so its display list
 * is one longer than its id list and a selected position p maps to id index p - 1. The category
 * list is flattened: each top-level category is followed by its subcategories prefixed with "- ".
 * Their ids are appended in the same order, so both lists stay aligned. Both loads share one
 * progress indicator and one request tag.
 */
package Fragment;

import Config.BaseURL;

import Model.Category;
import Model.Category_sub_data;
import Model.City_model;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConnectivityReceiver;

public class Search_fragment extends Fragment implements View.OnClickListener {

    private static String TAG = Search_fragment.class.getSimpleName();
    private Button btn_search;
    private EditText et_search;
    String[] menu = {"1","2","3","4"};
    private Spinner sp_city, sp_category;
    private AVLoadingIndicatorView progressbar;
    /**
     * Display names for the city spinner; index 0 is the "Choose City" placeholder once a reply
     * has arrived.
     */
    private List<String> city_menu = new ArrayList<>();
    /**
     * City ids aligned with city_menu shifted by one: city_menu_id[i] belongs to city_menu[i + 1].
     */
    private List<String > city_menu_id = new ArrayList<>();
    private List<String> list_cat = new ArrayList<>();
    /**
     * Same offset rule as city_menu_id, over the flattened category and subcategory list.
     */
    private List<String> list_cat_id = new ArrayList<>();
    /**
     * Built over the backing lists once per view; the request callbacks refill those lists in
     * place and call notifyDataSetChanged, so the adapters never need replacing.
     */
    private ArrayAdapter<String> adapter_city, adapter_cat;
    // Each form tags its requests with its own name, so that one form cancels none of another's.
    private final String request_tag = "search_request" + System.identityHashCode(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_activity, container, false);
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.search_title));
        sp_city = (Spinner) rootView.findViewById(R.id.spinner);
        sp_category = (Spinner) rootView.findViewById(R.id.sp_search_cat);
        btn_search = (Button) rootView.findViewById(R.id.btn_search);
        et_search = (EditText) rootView.findViewById(R.id.et_search);
        progressbar = (AVLoadingIndicatorView) rootView.findViewById(R.id.progressbar);

        adapter_cat = new ArrayAdapter<String>(getActivity(), R.layout.sp_text_item, R.id.tv_sp, list_cat);
        adapter_city = new ArrayAdapter<String>(getActivity(), R.layout.sp_text_item, R.id.tv_sp, city_menu);

        // Offline, no lists are fetched and both spinners stay without an adapter until the view
        // is created again.
        if(ConnectivityReceiver.isConnected()){

            // set city to spinner list
            makeGetCityRequest();
            makeGetCategoryRequest();
        }else {
            ((MainActivity) getActivity()).onNetworkConnectionChanged(false);
        }



        btn_search.setOnClickListener(this);
    return rootView;
    }

    @Override
    public void onClick(View v) {

        attempSearch();
    }

    /**
     * Reads the form and either rejects it or navigates. Example: cities A (id "7") and B (id "9")
     * give city_menu ["Choose City", "A", "B"]; picking B at position 2 sends city_menu_id.get(1),
     * which is "9".
     */
    private void attempSearch() {
        String get_text = et_search.getText().toString();
        // The text box is cleared as soon as a search is attempted, before validation, so a
        // rejected form also comes back empty.
        et_search.setText("");

        String get_city_id = "";
        String get_category_id = "";
        // Position 0 (the placeholder) and -1 (no adapter, so no item) both leave the id empty,
        // meaning no filter on that field.
        if (sp_city.getSelectedItemPosition()>0){
            get_city_id = city_menu_id.get(sp_city.getSelectedItemPosition()-1);
        }
        if (sp_category.getSelectedItemPosition()>0){
            get_category_id = list_cat_id.get(sp_category.getSelectedItemPosition()-1);
        }

        // At least one of the three inputs must be set; for whichever filters were left out, the
        // empty-string ids above are passed on.
        if(get_text.isEmpty() && sp_category.getSelectedItemPosition()<=0 && sp_city.getSelectedItemPosition()<=0 )
        {
            Toast.makeText(getActivity(), "Any one required.", Toast.LENGTH_SHORT).show();
        }
        else {

            // All three values go into the bundle, empty strings included; the new fragment
            // replaces the content panel, and the back stack entry lets the back button return to
            // this form.
            Bundle bundle = new Bundle();
            Fragment fragment;
            fragment = new Feature_list_fragment();
            bundle.putString("get_text",get_text);
            bundle.putString("get_city_id",get_city_id);
            bundle.putString("get_cat_search_id",get_category_id);
            fragment.setArguments(bundle);
            FragmentManager ft = getFragmentManager();
            ft.beginTransaction().replace(R.id.contentPanel , fragment).addToBackStack(null).commit();

        }
    }
    // request for city list main method
    private void makeGetCityRequest() {
        showpDialog();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, BaseURL.GET_CITY, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try{
                    if (response.getBoolean("responce"))
                    {
                        List<City_model> list= new ArrayList<>();
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<City_model>>(){}.getType();
                        list = gson.fromJson(response.getString("data"), listType);
                        // Both lists are cleared before refilling, so a repeated load does not
                        // append duplicates, and the placeholder goes in first to keep the
                        // one-entry offset.
                        city_menu.clear();
                        city_menu_id.clear();
                        city_menu.add("Choose City");
                        for (int i = 0; i<list.size(); i++){
                            city_menu_id.add(list.get(i).getId());
                            city_menu.add(list.get(i).getCity_name());

                        }

                        // The adapter is attached only on a successful reply; until then the
                        // spinner has no items and reports no selection.
                        sp_city.setAdapter(adapter_city);
                        adapter_city.notifyDataSetChanged();
                    }
                }catch (JSONException e)
                {e.printStackTrace();}

                hidepDialog();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Any error is shown with the error's own message, unlike the message list, which
                // only reports timeouts and missing connections.
                Toast.makeText(getActivity(),error.getMessage(),Toast.LENGTH_SHORT).show();
                // Hides the indicator shared with the category load; whichever request finishes
                // first hides it for both.
                hidepDialog();
            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, request_tag);
    }

    // request for category list main method
    private void makeGetCategoryRequest() {
        showpDialog();



        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, BaseURL.GET_CATEGORIES, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try{
                    if (response.getBoolean("responce"))
                    {
                        List<Category> list= new ArrayList<>();
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<Category>>(){}.getType();
                        list = gson.fromJson(response.getString("data"), listType);
                        list_cat.clear();
                        list_cat_id.clear();
                        // Same placeholder-first rule as the city list, so category ids also sit
                        // one index behind their names.
                        list_cat.add("Choose Category");
                        for (int i = 0; i<list.size(); i++){

                            list_cat.add(list.get(i).getTitle());
                            list_cat_id.add(list.get(i).getId());
                            // Subcategories are optional per category, and when present each is
                            // inserted right after its parent. Example: category "X" (id "3") with
                            // sub "Y" (id "5") gives list_cat ["Choose Category", "X", "- Y"] and
                            // list_cat_id ["3", "5"], so position 2 maps to "5".
                            if (list.get(i).getCategory_sub_datas() != null) {
                                for (int j = 0; j < list.get(i).getCategory_sub_datas().size(); j++) {
                                    list_cat.add("- " + list.get(i).getCategory_sub_datas().get(j).getTitle());
                                    list_cat_id.add(list.get(i).getCategory_sub_datas().get(j).getId());
                                }
                            }

                        }

                        sp_category.setAdapter(adapter_cat);
                        adapter_cat.notifyDataSetChanged();
                    }
                }catch (JSONException e)
                {e.printStackTrace();}

                hidepDialog();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Toast.makeText(getActivity(),error.getMessage(),Toast.LENGTH_SHORT).show();
                hidepDialog();
            }
        });
        // Tagged like the city request, so leaving the screen cancels it too.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, request_tag);
    }
    private void showpDialog() {
        progressbar.show();

    }

    private void hidepDialog() {

        progressbar.hide();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels this form's city and category requests when the form goes away, not on a mere
        // pause that nothing would follow with a new request. A cancelled request delivers no
        // callback. Another form's requests, queued before this runs, go on.
        AppController.getInstance().getRequestQueue().cancelAll(request_tag);
    }
}
