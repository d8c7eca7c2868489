/*
 * Lets the user add or edit a catalog category for one business and lists that business's existing
 * categories. onCreateView reads the business id and title from the arguments and, when online,
 * calls makeGetCatalogeCatRequest, which fills both the RecyclerView and the parent-category
 * spinner. Submitting validates the title, maps the spinner choice to a parent id and sends an add
 * or an edit request, chosen by isEdit. A successful add or edit clears the form and reloads the
 * list. An "Advance_Edit" broadcast, received only between onResume and onPause, switches the form
 * into edit mode.
 */
package Fragment;

import Adapter.Cataloge_category_rv_adapter;

import Config.BaseURL;

import Model.Cataloge_category_model;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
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

public class Add_cataloge_category_fragment extends Fragment implements View.OnClickListener{

    private static String TAG = Add_cataloge_category_fragment.class.getSimpleName();
    private View view;

    private TextView tv_title;
    private Button btn_submit;
    private EditText et_title;
    private Spinner sp_cat;
    private RecyclerView rv_cat;

    private ArrayAdapter<String> sp_adapter;
    /**
     * These three lists are parallel. cat_menu also begins with a prompt entry, so spinner index i
     * (i > 0) matches cat_menu_id and cat_parent_id at i - 1; for example, index 2 is the second
     * category's id.
     */
    private List<String> cat_menu = new ArrayList<>();
    private List<String> cat_menu_id = new ArrayList<>();
    private List<String> cat_parent_id = new ArrayList<>();

    private TextInputLayout ti_cat,ti_title;

    /**
     * Business id from the "bus_id" argument; every request sends it as "business_id".
     */
    private String getbus_id;
    /**
     * Id of the category being edited, set by the edit broadcast and sent as "id" only when isEdit
     * is true.
     */
    private String getcataloge_id;

    /**
     * Chooses between the add and edit request on submit; it goes back to false only after a
     * successful edit.
     */
    private boolean isEdit = false;

    private AVLoadingIndicatorView progressbar;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.cataloge_item_category, container, false);

        ((MainActivity)getActivity()).setTitle(getResources().getString(R.string.add_cataloge_cat_title));

        // The arguments bundle must exist and carry "bus_id" and "bus_title"; a null bundle makes
        // getString throw NullPointerException here.
        getbus_id = getArguments().getString("bus_id");
        String bus_title = getArguments().getString("bus_title");

        tv_title = (TextView) view.findViewById(R.id.tv_add_cataloge_title);
        et_title = (EditText) view.findViewById(R.id.et_add_cataloge_cat_title);
        sp_cat = (Spinner) view.findViewById(R.id.sp_add_cataloge_cat);
        btn_submit = (Button) view.findViewById(R.id.btn_add_cataloge);
        rv_cat = (RecyclerView) view.findViewById(R.id.rv_add_cataloge_cat);


        ti_title = (TextInputLayout)view.findViewById(R.id.ti_add_cataloge_cat_title);
        ti_cat = (TextInputLayout)view.findViewById(R.id.ti_add_cataloge_cat_parent_cat);

        progressbar=(AVLoadingIndicatorView)view.findViewById(R.id.progressbar);

        rv_cat.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_cat.setItemAnimator(new DefaultItemAnimator());


        tv_title.setText(bus_title);

        btn_submit.setOnClickListener(this);

        // The adapter wraps cat_menu itself, so refilling that list and calling
        // notifyDataSetChanged updates the spinner without a new adapter.
        sp_adapter = new ArrayAdapter<>(getActivity(), R.layout.sp_text_item, R.id.tv_sp,cat_menu);


        // When offline nothing is requested, so the spinner has no entries, not even the prompt,
        // and a submit falls through to parent "0".
        if (ConnectivityReceiver.isConnected()) {
            makeGetCatalogeCatRequest(getbus_id);
        }

        return  view;
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_add_cataloge){
            attemptAddCatalogeCat();
        }
    }

    private void attemptAddCatalogeCat() {

        // Reset errors.
        ti_title.setError(null);
        ti_cat.setError(null);

        // Store values at the time of the submit attempt.
        String title = et_title.getText().toString();

        String cat_id;


        boolean cancel = false;
        View focusView = null;


        // Only an empty title blocks submission; a title made only of spaces passes.
        if (title.isEmpty()) {
            ti_title.setError(getString(R.string.error_field_required));
            focusView = ti_title;
            cancel = true;
        }


        // Position 0 is the prompt, and an empty spinner reports -1; both send "0". For example,
        // position 3 sends cat_menu_id.get(2).
        if (sp_cat.getSelectedItemPosition() > 0){
            cat_id = cat_menu_id.get(sp_cat.getSelectedItemPosition() - 1).toString();
        }else{
            cat_id = "0";// as root
        }


        // focusView is non-null here because it is set together with cancel.
        if (cancel) {
            focusView.requestFocus();
        } else {

            HashMap<String, String> user_details = new Session_management(getActivity()).getUserDetails();
            String user_id = user_details.get(BaseURL.KEY_ID);

            // When offline the submit does nothing; the typed title stays in the form.
            if (ConnectivityReceiver.isConnected()) {

                if (isEdit) {
                    makeEditCatalogeCatRequest(title, getbus_id, cat_id, user_id,getcataloge_id);
                }else{
                    makeAddCatalogeCatRequest(title, getbus_id, cat_id, user_id);
                }

            }
        }

    }


    /**
     * Rebuilds the list and spinner from scratch on each successful reply, so reloading after an
     * add or edit does not duplicate entries. Reply layout: boolean "responce", then a "data"
     * array.
     */
    private void makeGetCatalogeCatRequest(String bus_id) {

        // Tag used to cancel the request
        String tag_json_obj = "get_cataloge_cat_request";

       showpDialog();

        Map<String, String> params = new HashMap<String, String>();
        params.put("business_id", bus_id);



        Log.d(TAG, params.toString());

        CustomVolleyJsonRequest jsonObjSendReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.GET_CATALOGE_CAT, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        try {

                            // A false "responce" leaves the old list and spinner as they were and
                            // shows no message.
                            if (response.getBoolean("responce")) {

                                List<Cataloge_category_model> modelList = new ArrayList<Cataloge_category_model>();
                                Gson gson = new Gson();

                                // The TypeToken keeps the element type, so Gson turns the "data"
                                // JSON array string into Cataloge_category_model objects rather
                                // than generic maps.
                                Type listType = new TypeToken<List<Cataloge_category_model>>() {
                                }.getType();

                                String getJobj = response.getString("data");

                                modelList =  gson.fromJson(getJobj, listType);

                                Cataloge_category_rv_adapter adapter = new Cataloge_category_rv_adapter(modelList);
                                rv_cat.setAdapter(adapter);
                                adapter.notifyDataSetChanged();



                                // Cleared before refilling so the three lists stay aligned with
                                // the new prompt-plus-categories menu.
                                cat_menu_id.clear();
                                cat_menu.clear();
                                cat_parent_id.clear();

                                cat_menu.add("Choose Parent Category");
                                for (int i = 0;i < modelList.size();i++){
                                    cat_menu.add(modelList.get(i).getTitle());
                                    cat_menu_id.add(modelList.get(i).getId());

                                    cat_parent_id.add(modelList.get(i).getParent());
                                }

                                sp_cat.setAdapter(sp_adapter);
                                sp_adapter.notifyDataSetChanged();



                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The indicator is hidden after any reply, including a false or unparsable
                        // one; the error listener hides it as well.
                        hidepDialog();


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Toasts are skipped when the fragment is no longer attached by the time the reply
                // arrives.
                if (getActivity() != null) Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                hidepDialog();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjSendReq, tag_json_obj);




    }


    /**
     * Creates a category under the chosen parent id, or under "0" for a top-level category.
     */
    private void makeAddCatalogeCatRequest(String title,String bus_id,String parent,String user_id) {

        // Tag used to cancel the request
        String tag_json_obj = "add_cataloge_cat_request";

        showpDialog();

        Map<String, String> params = new HashMap<String, String>();
        params.put("title", title);
        params.put("parent", parent);
        params.put("business_id", bus_id);
        params.put("user_id", user_id);



        CustomVolleyJsonRequest jsonObjSendReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.ADD_CATALOGE_CAT, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        try {

                            if (response.getBoolean("responce")) {

                                String getData = response.getString("data");

                                if (getActivity() != null) Toast.makeText(getActivity(),""+getData, Toast.LENGTH_SHORT).show();

                                et_title.setText("");
                                // Position 0 is the prompt, so the form goes back to "no parent".
                                sp_cat.setSelection(0);

                                // Reloads so the new category appears in both the list and the
                                // spinner choices.
                                makeGetCatalogeCatRequest(getbus_id);

                            } else {
                                String getError = response.getString("error");
                                if (getActivity() != null) Toast.makeText(getActivity(),""+getError, Toast.LENGTH_SHORT).show();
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
                if (getActivity() != null) Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                hidepDialog();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjSendReq, tag_json_obj);




    }


    /**
     * Works like the add request but posts to the edit endpoint with the category's "id"; it
     * reuses the add request's queue tag.
     */
    private void makeEditCatalogeCatRequest(String title,String bus_id,String parent,String user_id,String cataloge_id) {

        // Tag used to cancel the request
        String tag_json_obj = "add_cataloge_cat_request";

        showpDialog();

        Map<String, String> params = new HashMap<String, String>();
        params.put("title", title);
        params.put("parent", parent);
        params.put("business_id", bus_id);
        params.put("user_id", user_id);
        params.put("id", cataloge_id);



        CustomVolleyJsonRequest jsonObjSendReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.EDIT_CATALOGE_CAT, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        try {

                            if (response.getBoolean("responce")) {

                                String getData = response.getString("data");

                                if (getActivity() != null) Toast.makeText(getActivity(),""+getData, Toast.LENGTH_SHORT).show();

                                et_title.setText("");
                                sp_cat.setSelection(0);
                                // Only a successful edit leaves edit mode; after a failure the
                                // next submit edits again.
                                isEdit = false;

                                makeGetCatalogeCatRequest(getbus_id);

                            } else {
                                String getError = response.getString("error");
                                if (getActivity() != null) Toast.makeText(getActivity(),""+getError, Toast.LENGTH_SHORT).show();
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
                if (getActivity() != null) Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                hidepDialog();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjSendReq, tag_json_obj);




    }


    private void showpDialog() {
        progressbar.show();
    }

    private void hidepDialog() {
        progressbar.hide();
    }


    /**
     * Fills the form for editing from a broadcast carrying "type", "cata_cat_id", "title" and
     * "cat_id". Any type other than "Edit" is ignored. An intent without "type" gives null, and
     * contentEquals then throws NullPointerException.
     */
    private BroadcastReceiver mEditReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            String type = intent.getStringExtra("type");

            if (type.contentEquals("Edit")) {

                isEdit = true;
                getcataloge_id = intent.getStringExtra("cata_cat_id");
                // Concatenating with "" turns a missing title into the text "null" instead of
                // throwing.
                et_title.setText(""+intent.getStringExtra("title"));

                // The parent's own row is one past its index, after the prompt; "0" (no parent)
                // selects the prompt.
                int position = cat_menu_id.indexOf(intent.getStringExtra("cat_id")) + 1;
                // The lookup uses the currently loaded cat_menu_id, so an id absent from it gives
                // indexOf -1 and selects the prompt.
                sp_cat.setSelection(position);


            }

          }
    };


    @Override
    public void onPause() {
        super.onPause();
        // This must mirror the registration in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(mEditReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the fragment is resumed, so edit broadcasts sent while it is
        // paused are not received.
        getActivity().registerReceiver(mEditReceiver,new IntentFilter("Advance_Edit"));
    }
}
