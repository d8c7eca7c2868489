/*
 * Builds the form for adding or editing one catalogue item of a business. The arguments supply the
 * business, the item's fields and, when a title is passed, switch the form into edit mode. On
 * creation it loads the business's catalogue categories into a spinner, with a prompt at position
 * 0, and preselects the item's current category. Picking a gallery image writes a scaled JPEG copy
 * to the cache folder and keeps its path in filePath, which the upload tasks read when they run.
 * Submitting validates the fields, then starts addCataloge or editCataloge, which post the form
 * and go back on success.
 */
package Fragment;

import Config.BaseURL;

import Model.Cataloge_category_model;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.bumptech.glide.Glide;
import com.syrilix.AppController;
import com.syrilix.MainActivity;
import com.syrilix.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.CheckPermissions;
import util.ConnectivityReceiver;
import util.CustomVolleyJsonRequest;
import util.JSONParser;
import util.NameValuePair;
import util.Session_management;

/**
 * Serves as click listener for the add-category icon, the submit button and the image preview;
 * onClick dispatches on the view id.
 */
public class Add_cataloge_fragment extends Fragment implements View.OnClickListener {
    private static String TAG = Add_cataloge_fragment.class.getSimpleName();
    private EditText et_title, et_desc;
    private TextInputLayout ti_title, ti_desc, ti_cat, ti_img;
    private Spinner sp_cataloge_cat;
    private ArrayAdapter<String> sp_adapter;
    /**
     * Spinner labels, with index 0 holding the prompt, so label i+1 belongs to cat_menu_id entry
     * i; both lists are rebuilt together in each category response.
     */
    private List<String> cat_menu = new ArrayList<>();
    /**
     * Category ids, parallel to cat_menu but without the prompt entry.
     */
    private List<String> cat_menu_id = new ArrayList<>();
    private Button btn_submit;
    private TextView tv_title;
    /**
     * getbus_id is the business whose categories load, getcat_id the category to preselect, get_id
     * the item id sent as catalog_id when editing, and bus_title the header text.
     */
    private String getbus_id = "", getcat_id = "", getimage, get_id, bus_title = "";
    private AVLoadingIndicatorView progressbar;
    /**
     * Ties the gallery request started in onClick to its result in onActivityResult.
     */
    private static final int GALLERY_REQUEST_CODE1 = 211;
    private ImageView iv_image, iv_add_cat;
    /**
     * Path of the scaled cache copy to upload; it stays empty until an image is picked.
     */
    private String filePath = "";
    private File imagefile1 = null;
    private String imageString = "";
    /**
     * Full-size picked image, used only for the preview.
     */
    private Bitmap bitmap;
    private Uri fileUri;
    /**
     * Set in onCreateView from the arguments; decides which task attemptCataloge starts.
     */
    private boolean isEdit = false;
    private CheckPermissions permissions;
    private Switch sw_status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_cataloge_activity, container, false);
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.add_cataloge_title));
        permissions = new CheckPermissions(getActivity());
        iv_add_cat = (ImageView) rootView.findViewById(R.id.iv_add_Cataloge_plus);
        iv_image = (ImageView) rootView.findViewById(R.id.iv_add_cataloge_profile);
        et_title = (EditText) rootView.findViewById(R.id.et_add_cataloge_title);
        et_desc = (EditText) rootView.findViewById(R.id.et_add_cataloge_desc);
        sp_cataloge_cat = (Spinner) rootView.findViewById(R.id.sp_add_cataloge_cat);
        btn_submit = (Button) rootView.findViewById(R.id.btn_add_cataloge);
        progressbar = (AVLoadingIndicatorView) rootView.findViewById(R.id.progressbar);
        ti_title = (TextInputLayout) rootView.findViewById(R.id.ti_add_cataloge_title);
        ti_cat = (TextInputLayout) rootView.findViewById(R.id.ti_add_cataloge_cat);
        ti_desc = (TextInputLayout) rootView.findViewById(R.id.ti_add_cataloge_desc);
        ti_img = (TextInputLayout) rootView.findViewById(R.id.ti_add_cataloge_img);
        sw_status = (Switch) rootView.findViewById(R.id.sw_add_cataloge_status);
        tv_title = (TextView) rootView.findViewById(R.id.tv_add_cataloge_title);
        // The adapter holds cat_menu itself, so clearing and refilling that list in the category
        // response shows up once notifyDataSetChanged runs.
        sp_adapter = new ArrayAdapter<String>(getActivity(), R.layout.sp_text_item, R.id.tv_sp, cat_menu);

        // A NullPointerException here, such as from a missing arguments bundle or a missing status
        // argument, is caught below and the rest of the block is skipped. Fields assigned before
        // the throw keep their values and the others keep their defaults, so with no bundle at all
        // getbus_id stays empty.
        try {
            String cat_title = getArguments().getString("cat_title");
            String cat_desc = getArguments().getString("cat_desc");
            getcat_id = getArguments().getString("category_id");
            get_id = getArguments().getString("cat_id");
            String cat_image = getArguments().getString("cat_image");
            getbus_id = getArguments().getString("bus_id");
            bus_title = getArguments().getString("bus_title");
            String status = getArguments().getString("status");

            // A title argument marks the form as editing an existing item, which makes submit send
            // editCataloge with get_id.
            if (cat_title != null && cat_title != "") {
                isEdit = true;
                ((MainActivity) getActivity()).setTitle("Edit Catalogue Items");
            }
            // Only the exact string 1 turns the switch on; attemptCataloge maps the switch back to
            // 1 or 0.
            if (status.contentEquals("1")) {
                sw_status.setChecked(true);
            } else {
                sw_status.setChecked(false);
            }
            et_title.setText(cat_title);
            et_desc.setText(cat_desc);

            // The stored image name is appended to the catalogue image base URL, and the
            // placeholder shows while Glide loads it.
            if (cat_image != null && cat_image != "") {
                Glide.with(getActivity())
                        .load(BaseURL.IMG_CATALOGE_URL + cat_image)
                        .centerCrop()
                        .placeholder(R.mipmap.ic_bus_add_07)
                        .crossFade()
                        .into(iv_image);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // bus_title stays empty when the arguments are missing, which leaves the header blank.
        tv_title.setText(bus_title);
        iv_add_cat.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
        iv_image.setOnClickListener(this);
        // Offline, categories are not requested; the spinner then has no items and submit stops at
        // the category check.
        if (ConnectivityReceiver.isConnected()) {
            makeGetCatalogeCatRequest(getbus_id);
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_add_Cataloge_plus:
                Bundle args = new Bundle();
                args.putString("bus_id", getbus_id);
                args.putString("bus_title", bus_title);
                Fragment fragment = new Add_cataloge_category_fragment();
                fragment.setArguments(args);
                // Replacing into contentPanel with a back-stack entry lets back return to this
                // form; the new fragment receives the business id and title.
                getFragmentManager().beginTransaction().replace(R.id.contentPanel, fragment).addToBackStack(null).commit();
                break;
            case R.id.btn_add_cataloge:
                attemptCataloge();
                break;
            case R.id.iv_add_cataloge_profile:
                // Without storage permission the tap only asks for it; the picker opens on a later
                // tap made while permission is held.
                if (permissions.isStorageAllowed()) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, GALLERY_REQUEST_CODE1);
                } else {
                    permissions.requestStoragePermission();
                }
                break;
        }
    }

    /**
     * Validates the form, then starts one upload task. Each failing check overwrites focusView, so
     * the last failing field in check order gets focus: with title and category both missing,
     * focus goes to the category field.
     */
    private void attemptCataloge() {
        // Reset errors.
        ti_title.setError(null);
        ti_cat.setError(null);
        ti_desc.setError(null);
        ti_img.setError(null);

        // Read the entered values.
        String title = et_title.getText().toString();
        String desc = et_desc.getText().toString();
        String cat_id = "";
        String status = "";

        boolean cancel = false;
        View focusView = null;

        // Only empty text fails here; a title made of spaces passes.
        if (TextUtils.isEmpty(title)) {
            ti_title.setError(getString(R.string.error_field_required));
            focusView = ti_title;
            cancel = true;
        }
        if (TextUtils.isEmpty(desc)) {
            ti_desc.setError(getString(R.string.error_field_required));
            focusView = ti_desc;
            cancel = true;
        }

        // Position 0 is the "Choose Parent Category" prompt.
        if (sp_cataloge_cat.getSelectedItemPosition() > 0) {
            // Example: with the prompt plus categories A and B, choosing B gives position 2 and
            // cat_menu_id index 1.
            cat_id = cat_menu_id.get(sp_cataloge_cat.getSelectedItemPosition() - 1).toString();
        } else {
            ti_cat.setError("Select Parent Category");
            focusView = ti_cat;
            cancel = true;
        }

        // Status is sent as a string flag, 1 when the switch is on.
        if (sw_status.isChecked()) {
            status = "1";
        } else {
            status = "0";
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The user id comes from the stored session and is sent with either task.
            Session_management session_management = new Session_management(getActivity());
            HashMap<String, String> user_details = session_management.getUserDetails();
            String user_id = user_details.get("user_id");
            // Offline, a valid form is dropped without any message.
            if (ConnectivityReceiver.isConnected()) {
                if (isEdit)
                    new editCataloge(user_id, cat_id, title, desc, status, get_id).execute();
                else
                    new addCataloge(user_id, cat_id, title, desc, status).execute();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnFromGalleryIntent) {

        // Only the gallery request with a successful result is handled; a cancelled pick leaves
        // the previous image and filePath in place.
        if (requestCode == GALLERY_REQUEST_CODE1 && resultCode == getActivity().RESULT_OK) {
            // Let's read picked image data - its URI
            try {
                Uri pickedImage = returnFromGalleryIntent.getData();
                // Projection of the media DATA column, which holds the picked image's file path.
                // This local array hides the filePath field, so the field is written through this.
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(pickedImage, filePath, null, null, null);
                // Reads the path from the first row; a null URI or cursor throws into the handlers
                // below before filePath changes.
                cursor.moveToFirst();
                String picturePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
                cursor.close();
                // Scaled to a fixed 1200 by 1024 regardless of the source proportions, with
                // filtering off. decodeFile returns null for a file it cannot decode, and the
                // exception that follows is caught below before filePath changes.
                Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picturePath), 1200, 1024, false);
                // The full-size image from the content resolver is kept for the preview, while the
                // smaller copy is what gets uploaded.
                this.bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), pickedImage);
                // The scaled copy goes to the app's cache folder, under the picked file's name, so
                // the user's own photo is left as it is.
                File destination = new File(getActivity().getCacheDir(), new File(picturePath).getName());
                // filePath is set before the write below, so it points at the copy even when that
                // write fails.
                this.filePath = destination.getAbsolutePath();

                // Write the scaled, compressed image to the copy
                try {
                    FileOutputStream fos = new FileOutputStream(destination);
                    // Writes the scaled local bitmap, not the field, as JPEG at quality 80.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Keep the copy and show the image
                if (requestCode == GALLERY_REQUEST_CODE1) {
                    imagefile1 = destination;
                    iv_image.setImageBitmap(this.bitmap);
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * POSTs the business id to the category endpoint. On a true responce it parses data into
     * category models, rebuilds the two parallel lists and preselects getcat_id. The loading
     * indicator is shown here and hidden in both callbacks.
     */
    private void makeGetCatalogeCatRequest(String bus_id) {
        showpDialog();

        Map<String, String> params = new HashMap<String, String>();
        params.put("business_id", bus_id);
        Log.d(TAG, params.toString());

        CustomVolleyJsonRequest jsonObjReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.GET_CATALOGE_CAT, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        try {
                            Boolean res = response.getBoolean("responce");
                            if (res) {
                                List<Cataloge_category_model> catalogeCatModels = new ArrayList<Cataloge_category_model>();
                                Gson gson = new Gson();

                                Type listType = new TypeToken<List<Cataloge_category_model>>() {
                                }.getType();
                                catalogeCatModels = gson.fromJson(response.getString("data"), listType);
                                cat_menu_id.clear();
                                cat_menu.clear();
                                cat_menu.add("Choose Parent Category");
                                for (int i = 0; i < catalogeCatModels.size(); i++) {
                                    cat_menu.add(catalogeCatModels.get(i).getTitle());
                                    cat_menu_id.add(catalogeCatModels.get(i).getId());
                                }
                                sp_cataloge_cat.setAdapter(sp_adapter);
                                sp_adapter.notifyDataSetChanged();

                                // indexOf gives -1 for an id that is missing or empty, so the
                                // selection falls to 0, the prompt. Example: getcat_id found at
                                // index 2 selects position 3.
                                int index = cat_menu_id.indexOf(getcat_id);
                                sp_cataloge_cat.setSelection(index + 1);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs after a false responce or a caught JSONException as well, so the
                        // indicator clears on those paths.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // The activity check skips the toast once the fragment is detached.
                if (getActivity() != null) Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                hidepDialog();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq,
                "get_cataloge_cat_request");
    }

    private void showpDialog() {
        progressbar.show();
    }

    private void hidepDialog() {
        progressbar.hide();
    }

    /**
     * Uploads a new catalogue item. The form fields go in as name-value pairs and the image at
     * filePath as a multipart part named cat_img; filePath is read when the task runs, not when it
     * is built.
     */
    public class addCataloge extends AsyncTask<Void, Void, Void> {
        private ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        JSONParser jsonParser;
        ProgressDialog progressDialog;
        boolean response;
        String success_msg, error_string;

        public addCataloge(String user_id, String cat_id, String title, String desc, String status) {
            nameValuePairs.add(new NameValuePair("user_id", user_id));
            nameValuePairs.add(new NameValuePair("category_id", cat_id));
            nameValuePairs.add(new NameValuePair("catalog_title", title));
            nameValuePairs.add(new NameValuePair("catalog_description", desc));
            nameValuePairs.add(new NameValuePair("status", status));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Modal, indeterminate dialog shown on the UI thread before the request; onPostExecute
            // or onCancelled dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), "", "Cataloge data uploading", true);
            // The parser is built here on the UI thread, with the activity as context, before
            // doInBackground uses it.
            jsonParser = new JSONParser(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Sent as multipart even when no image was picked, in which case filePath is
                // empty.
                String json = jsonParser
                        .execMultiPartPostScriptJSON(BaseURL.ADD_CATALOGE, nameValuePairs, "image/jpeg", filePath, "cat_img");
                Log.e(TAG, json + "," + filePath);
                JSONObject jsonObject = new JSONObject(json);
                // The key is spelled responce by the server. On true, data holds the success
                // message; otherwise error holds the reason.
                response = jsonObject.getBoolean("responce");
                if (response) {
                    success_msg = jsonObject.getString("data");
                } else {
                    error_string = jsonObject.getString("error");
                }

            } catch (IOException e) {
                e.printStackTrace();
                // response keeps its default of false, so onPostExecute shows this message.
                error_string = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                error_string = e.getMessage();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The null guard and the reset to null mean the dialog is dismissed at most once,
            // whichever of onPostExecute or onCancelled runs.
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog.dismiss();
                progressDialog = null;
            }

            // On success the message from data is shown and the form closes through the activity's
            // back handling, returning to the previous screen.
            if (response) {
                Toast.makeText(getActivity(), "" + success_msg, Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).onBackPressed();
            } else {
                // After an exception error_string holds its message.
                Toast.makeText(getActivity(), "" + error_string, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so the dialog is closed
         * here.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Follows the same flow as addCataloge for an existing item, adding catalog_id from get_id and
     * choosing between a plain and a multipart post by filePath.
     */
    public class editCataloge extends AsyncTask<Void, Void, Void> {
        private ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        JSONParser jsonParser;
        ProgressDialog progressDialog;
        boolean response;
        String success_msg, error_string;

        public editCataloge(String user_id, String cat_id, String title, String desc, String status, String catalog_id) {
            nameValuePairs.add(new NameValuePair("user_id", user_id));
            nameValuePairs.add(new NameValuePair("category_id", cat_id));
            nameValuePairs.add(new NameValuePair("catalog_title", title));
            nameValuePairs.add(new NameValuePair("catalog_description", desc));
            nameValuePairs.add(new NameValuePair("status", status));
            // catalog_id identifies the item being edited; it comes from the cat_id argument.
            nameValuePairs.add(new NameValuePair("catalog_id", catalog_id));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), "", "Cataloge data updating", true);
            jsonParser = new JSONParser(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String json = null;
                // Without a newly picked image the edit is sent as a plain post
                if (filePath == "") {
                    json = jsonParser.execPostScriptJSON(BaseURL.EDIT_CATALOGE, nameValuePairs);
                } else {
                    json = jsonParser
                            .execMultiPartPostScriptJSON(BaseURL.EDIT_CATALOGE, nameValuePairs, "image/jpeg", filePath, "cat_img");
                }
                Log.e(TAG, json + "," + filePath);
                JSONObject jsonObject = new JSONObject(json);
                // As in addCataloge, responce chooses between data and error, and any caught
                // failure leaves response false.
                response = jsonObject.getBoolean("responce");
                if (response) {
                    success_msg = jsonObject.getString("data");
                } else {
                    error_string = jsonObject.getString("error");
                }

            } catch (IOException e) {
                e.printStackTrace();
                error_string = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                error_string = e.getMessage();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Success closes the form through back handling, returning to the previous screen.
            if (response) {
                Toast.makeText(getActivity(), "" + success_msg, Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).onBackPressed();
            } else {
                Toast.makeText(getActivity(), "" + error_string, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog != null) {
                progressDialog.hide();
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

}
