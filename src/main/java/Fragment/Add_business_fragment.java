/*
 * Shows a form for creating a business listing or editing an existing one, and sends it to the
 * server. onCreateView fills the fields from optional fragment arguments; a non-null title
 * switches the form into edit mode. It then loads cities and categories over Volley into two
 * spinners, each with a prompt at row 0. A gallery pick is scaled and saved to the cache folder
 * for upload, and a map dialog sets the latitude and longitude. On submit, attemptAddBusiness
 * checks the fields and runs addBussiness or editBussiness, which post the form off the main
 * thread and read a boolean "responce" flag from the JSON reply.
 */
package Fragment;

import Config.BaseURL;

import Model.Category;
import Model.City_model;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.syrilix.AppController;
import com.syrilix.MainActivity;
import com.syrilix.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import util.CheckPermissions;
import util.ConnectivityReceiver;
import util.JSONParser;
import util.NameValuePair;
import util.Session_management;

/**
 * The fragment is its own click listener, so the submit button, the map image and the logo image
 * all share one onClick that branches on the view id.
 */
public class Add_business_fragment extends Fragment implements View.OnClickListener {
    private static String TAG = Add_business_fragment.class.getSimpleName();
    private Spinner sp_city, sp_category;
    private EditText et_title, et_email, et_phone, et_address, et_about;
    /**
     * Each TextInputLayout shows the validation error for its field; the spinners have no layout
     * of their own, so their errors go on ti_cat and ti_city.
     */
    private TextInputLayout ti_title, ti_email, ti_phone, ti_address, ti_cat, ti_city;
    private Session_management sessionManagement;
    private ArrayAdapter<String> adapter_city;
    private ArrayAdapter<String> adapter_cat;
    /**
     * Labels and server ids are kept in parallel lists. Each label list starts with a prompt row
     * and its id list does not, so label row n matches id index n-1.
     */
    private List<String> city_menu = new ArrayList<String>();
    private List<String> city_menu_id = new ArrayList<String>();
    private List<String> list_cat = new ArrayList<String>();
    private List<String> list_cat_id = new ArrayList<String>();
    /**
     * tv_lat and tv_long hold the coordinates as text. attemptAddBusiness reads them back from
     * here, so their text, not the latitude and longitude fields, is what gets submitted.
     */
    private TextView tv_lat, tv_long, tv_title;
    private ImageView iv_profile, iv_map;
    private Button btn_submit;
    /**
     * Decides whether tapping the logo opens the gallery or asks for storage permission first.
     */
    private CheckPermissions permissions;
    /**
     * "0" is in neither id list, so the prompt row stays selected when no business is being
     * edited.
     */
    private String getbus_cat_id = "0";
    /**
     * onCreateView overwrites both ids from the arguments. A bundle without these keys gives null,
     * and indexOf(null) returns -1, so the spinner still lands on row 0, the prompt.
     */
    private String getbus_city_id = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.add_business_activity, container, false);
        // Without this call onCreateOptionsMenu is not invoked, and the search and check actions
        // would stay visible.
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).setTitle(getResources().getString(R.string.add_business_title));
        sessionManagement = new Session_management(getActivity());
        permissions = new CheckPermissions(getActivity());

        sp_city = (Spinner) rootView.findViewById(R.id.sp_add_bn_city);
        sp_category = (Spinner) rootView.findViewById(R.id.sp_add_bn_cat);
        btn_submit = (Button) rootView.findViewById(R.id.btn_add_bn_submit);

        progressbar = (AVLoadingIndicatorView) rootView.findViewById(R.id.progressbar);
        et_title = (EditText) rootView.findViewById(R.id.et_add_bn_title);
        et_email = (EditText) rootView.findViewById(R.id.et_add_bn_email);
        et_phone = (EditText) rootView.findViewById(R.id.et_add_bn_phone);
        et_address = (EditText) rootView.findViewById(R.id.et_add_bn_address);
        et_about = (EditText) rootView.findViewById(R.id.et_add_bn_about);
        ti_title = (TextInputLayout) rootView.findViewById(R.id.ti_add_bn_title);
        ti_email = (TextInputLayout) rootView.findViewById(R.id.ti_add_bn_email);
        ti_phone = (TextInputLayout) rootView.findViewById(R.id.ti_add_bn_phone);
        ti_address = (TextInputLayout) rootView.findViewById(R.id.ti_add_bn_address);
        ti_cat = (TextInputLayout) rootView.findViewById(R.id.ti_add_bn_cat);
        ti_city = (TextInputLayout) rootView.findViewById(R.id.ti_add_bn_city);
        tv_lat = (TextView) rootView.findViewById(R.id.tv_add_bn_lat);
        tv_long = (TextView) rootView.findViewById(R.id.tv_add_bn_long);

        iv_map = (ImageView) rootView.findViewById(R.id.iv_add_bn_map);
        iv_profile = (ImageView) rootView.findViewById(R.id.iv_add_bn_profile);
        tv_title = (TextView) rootView.findViewById(R.id.tv_add_bn_title);

        tv_title.setText(getResources().getString(R.string.add_business_sub_title1));
        // Both adapters wrap the label lists themselves, so the request callbacks can clear and
        // refill city_menu and list_cat and then call notifyDataSetChanged without building new
        // adapters.
        adapter_city = new ArrayAdapter<String>(getActivity(), R.layout.sp_text_item, R.id.tv_sp, city_menu);
        adapter_cat = new ArrayAdapter<String>(getActivity(), R.layout.sp_text_item, R.id.tv_sp, list_cat);

        // getArguments() is null when the fragment is opened without a bundle. The first read then
        // throws, the catch below swallows it, and the form stays blank in add mode with getbus_id
        // null and both ids at "0".
        try {
            getbus_id = getArguments().getString("bus_id");
            String getbus_title = getArguments().getString("bus_title");
            String getbus_email = getArguments().getString("bus_email");
            String getbus_contact = getArguments().getString("bus_contact");
            String getbus_address = getArguments().getString("bus_address");
            getbus_cat_id = getArguments().getString("bus_cat_id");
            getbus_city_id = getArguments().getString("bus_city_id");
            String getbus_lat = getArguments().getString("bus_lat");
            String getbus_long = getArguments().getString("bus_long");
            String getbus_logo = getArguments().getString("bus_logo");
            String getbus_desc = getArguments().getString("bus_desc");
            // Edit mode depends only on bus_title being present; the other arguments only fill
            // fields. The heading is switched to the second subtitle to show the change.
            if (getbus_title != null && getbus_title != "") {
                isEdit = true;
                tv_title.setText(getResources().getString(R.string.add_business_sub_title2));
            }

            et_title.setText(getbus_title);
            et_email.setText(getbus_email);
            et_phone.setText(getbus_contact);
            et_address.setText(getbus_address);
            tv_lat.setText(getbus_lat);
            tv_long.setText(getbus_long);
            et_about.setText(getbus_desc);
            // The logo argument is a file name joined onto the business image base URL. It only
            // fills the preview: bitmap and filePath keep their initial values until the user
            // picks a new image, and editBussiness uses that to choose how to post.
            if (getbus_logo != null && getbus_logo != "") {
                Glide.with(getActivity()).load(BaseURL.IMG_BUSSNESS_URL + getbus_logo)
                        .centerCrop()
                        .placeholder(R.mipmap.ic_bus_add_07)
                        .crossFade()
                        .into(iv_profile);
            }
        }catch (NullPointerException e){e.printStackTrace();}
        // Both lookups run only when connected. Otherwise the host is told the network is down,
        // and the spinners stay empty, so a later submit stops at "Select City" and "Select
        // Category".
        if (ConnectivityReceiver.isConnected()) {
            makeGetCityRequest();
            makeGetCategoryRequest();
        } else {
            ((MainActivity) getActivity()).onNetworkConnectionChanged(false);
        }

        // Listeners are attached after prefilling, so no tap is handled before the form holds its
        // starting values.
        btn_submit.setOnClickListener(this);
        iv_map.setOnClickListener(this);
        iv_profile.setOnClickListener(this);
        return rootView;
    }

    /**
     * isEdit is set only by the prefill step, and attemptAddBusiness uses it to choose which task
     * to run. getbus_id is what editBussiness sends as bus_id.
     */
    private boolean isEdit = false;
    private String getbus_id;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_add_bn_submit) {
            attemptAddBusiness();
        } else if (id == R.id.iv_add_bn_map) {
            showMap();
        } else if (id == R.id.iv_add_bn_profile) {
            // Without storage permission, this tap only requests it and does not open the picker;
            // the user has to tap the logo again once permission is granted.
            if (permissions.isStorageAllowed()) {
                // ACTION_PICK on the external images table returns a content URI, which arrives in
                // onActivityResult under GALLERY_REQUEST_CODE1.
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, GALLERY_REQUEST_CODE1);
            } else
                permissions.requestStoragePermission();

        }
    }
    /**
     * Must match the code tested in onActivityResult, or picked images are ignored.
     */
    private static final int GALLERY_REQUEST_CODE1 = 201;
    private Uri fileUri;
    /**
     * bitmap is the full-size image read from the picked URI. It feeds the preview and
     * getStringImage, while the upload uses the scaled copy at filePath.
     */
    private Bitmap bitmap;
    private String filePath = "", imageString = "";
    private File imagefile1 = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick (any result other than RESULT_OK) or a fragment no longer attached to
        // its activity leaves the current image and filePath unchanged.
        if (requestCode == GALLERY_REQUEST_CODE1 && getActivity() != null && resultCode == Activity.RESULT_OK) {
            try {
                fileUri = data.getData();
                // Asks MediaStore for the DATA column to turn the content URI into a file path. If
                // the cursor is null, imgPath stays null, decoding then fails, and the catch
                // blocks keep filePath as it was.
                String[] imgProjection = {MediaStore.Images.Media.DATA};
                String imgPath = null;
                Cursor imgCursor = getActivity().getContentResolver().query(
                        fileUri, imgProjection, null, null, null);
                if (imgCursor != null) {
                    imgCursor.moveToFirst();
                    int columnIndex = imgCursor
                            .getColumnIndex(imgProjection[0]);
                    imgPath = imgCursor.getString(columnIndex);
                    imgCursor.close();
                }
                Bitmap photo = BitmapFactory.decodeFile(imgPath);
                // Both dimensions are fixed, so the aspect ratio is not kept. A 4000x3000 photo
                // becomes 1200x1024, and filter=false picks the nearest pixels without smoothing.
                photo = Bitmap.createScaledBitmap(photo, 1200, 1024, false);
                // The preview is read again from the URI at full resolution, not taken from the
                // scaled copy.
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), fileUri);

                // The scaled copy is written as JPEG quality 80 to the app's cache folder, under the
                // picked file's name, so the user's own photo is left as it is. filePath therefore
                // points at the scaled file that the tasks upload.
                File photoFile = new File(getActivity().getCacheDir(), new File(imgPath).getName());
                filePath = photoFile.getAbsolutePath();

                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(photoFile);
                    photo.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (requestCode == GALLERY_REQUEST_CODE1) {
                    imagefile1 = photoFile;
                    // The preview shows the new image at once, and imagefile1 keeps a reference to
                    // the same cache file that filePath names.
                    iv_profile.setImageBitmap(bitmap);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compresses to JPEG at quality 80 and encodes with Base64.DEFAULT, which breaks lines every
     * 76 characters. It returns "" when no image has been picked, because bitmap is still null.
     * attemptAddBusiness stores the result in imageString, while the tasks send the file at
     * filePath.
     */
    public String getStringImage(Bitmap bmp) {
        if (bmp != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] imageBytes = baos.toByteArray();
            String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            return encodedImage;

        } else {
            return "";
        }
    }

    /**
     * Last point tapped in the map dialog. Both start at 0.0, so confirming before any tap writes
     * "0.0" into both text views.
     */
    private double latitude;
    private double longitude;
    private GoogleMap googleMap;

    /**
     * Builds a new untitled dialog on every call. The confirm button copies whatever point was
     * last recorded into tv_lat and tv_long.
     */
    private void showMap() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.map_dialog);
        dialog.show();

        ((Button) dialog.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns the double into text by concatenation; for example, 12.9716 becomes
                // "12.9716".
                tv_lat.setText(latitude + "");
                tv_long.setText(longitude + "");
                dialog.dismiss();
            }
        });
        // The Maps API is initialized before the MapView is used. A MapView inside a dialog gets
        // no lifecycle calls on its own, so onCreate and onResume are called here by hand, or the
        // map does not draw.
        MapsInitializer.initialize(getActivity());
        MapView mMapView = (MapView) dialog.findViewById(R.id.mapView);
        mMapView.onCreate(dialog.onSaveInstanceState());
        mMapView.onResume();

        // The callback runs on the main thread once the map is ready, so it can use the views and
        // fields directly.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                Add_business_fragment.this.googleMap = googleMap;
                // The my-location layer is turned on only if fine location is already granted.
                // Otherwise a toast is shown, no permission is requested, and the layer stays off.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                } else {
                    Toast.makeText(getActivity(), "You have to accept to enjoy all app's services!", Toast.LENGTH_LONG).show();
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        googleMap.setMyLocationEnabled(true);
                }
                // Each tap clears the old marker, drops a new one, centres the camera on it at
                // zoom 12 and records its coordinates, so only the last tap counts when the user
                // confirms.
                Add_business_fragment.this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        googleMap.clear();
                        googleMap.addMarker(new MarkerOptions().position(latLng)
                                .title("Marker this")
                                .snippet("Marker this location"));
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(latLng)      // Sets the center of the map to the tapped location
                                .zoom(12)                   // Sets the zoom
                                .build();                   // Creates a CameraPosition from the builder
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                        latitude = latLng.latitude;
                        longitude = latLng.longitude;
                    }
                });
            }
        });
    }

    private MapView mapView;

    /**
     * Hides the host's search and check actions on this screen and keeps the check item so
     * onOptionsItemSelected can toggle it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menu.findItem(R.id.app_bar_search).setVisible(false);
        menu.findItem(R.id.action_check).setVisible(false);
        menu_right = menu.findItem(R.id.action_check);
    }

    private MenuItem menu_right;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the check action is handled here.
        int id = menuItem.getItemId();
        if (id == R.id.action_check) {
            mapView.setVisibility(View.GONE);
            menu_right.setVisible(false);
            tv_lat.setText(latitude + "");
            tv_long.setText(longitude + "");
        }
        // Returning false lets the activity and other fragments handle the same item as well.
        return false;
    }

    /**
     * Old errors are cleared first so messages from an earlier try disappear. Every check runs
     * even after one fails, so all bad fields are marked at once. focusView ends on the last
     * failing field in check order: with an empty title and no city chosen, both show errors and
     * focus goes to ti_city.
     */
    private void attemptAddBusiness() {
        ti_title.setError(null);
        ti_email.setError(null);
        ti_phone.setError(null);
        ti_address.setError(null);
        ti_cat.setError(null);
        ti_city.setError(null);

        String busi_title = et_title.getText().toString();
        String busi_email = et_email.getText().toString();
        String busi_phone = et_phone.getText().toString();
        String busi_address = et_address.getText().toString();
        String busi_about = et_about.getText().toString();
        // The coordinates come from the text views, so the form sends whatever they show:
        // prefilled values, a confirmed map tap, or their starting text.
        String busi_latitude = tv_lat.getText().toString();
        String busi_langitude = tv_long.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (busi_title.isEmpty()) {
            ti_title.setError(getString(R.string.error_field_required));
            focusView = ti_title;
            cancel = true;
        }
        if (busi_email.isEmpty()) {
            ti_email.setError(getString(R.string.error_field_required));
            focusView = ti_email;
            cancel = true;
        } else if (!isEmailValid(busi_email)) {
            ti_email.setError(getString(R.string.error_invalid_email));
            focusView = ti_email;
            cancel = true;
        }
        if (busi_phone.isEmpty()) {
            ti_phone.setError(getString(R.string.error_field_required));
            focusView = ti_phone;
            cancel = true;
        } else if (!isPhoneValid(busi_phone)) {
            ti_phone.setError(getString(R.string.error_invalid_phone));
            focusView = ti_phone;
            cancel = true;
        }
        if (busi_address.isEmpty()) {
            ti_address.setError(getString(R.string.error_field_required));
            focusView = ti_address;
            cancel = true;
        }

        String city_id = "";
        // Row 0 is the prompt, so row p maps to id index p-1. For example, the third city, at row
        // 3, gives city_menu_id.get(2).
        if (sp_city.getSelectedItemPosition() > 0) {
            city_id = city_menu_id.get(sp_city.getSelectedItemPosition() - 1).toString();
        } else {
            ti_city.setError("Select City");
            focusView = ti_city;
            cancel = true;
        }
        String cate_id = "";
        // The same offset holds for categories, where subcategory rows have ids of their own in
        // list_cat_id.
        if (sp_category.getSelectedItemPosition() > 0) {
            cate_id = list_cat_id.get(sp_category.getSelectedItemPosition() - 1).toString();
        } else {
            ti_cat.setError("Select Category");
            focusView = ti_cat;
            cancel = true;
        }

        if (cancel) {
            // requestFocus moves the view to the last field that failed.
            focusView.requestFocus();
        } else {
            // The user id comes from the session and is sent as user_id by both tasks.
            String usr_id = sessionManagement.getUserDetails().get("user_id");

            // imageString is computed before the connectivity check, and only from the full-size
            // bitmap.
            imageString = getStringImage(bitmap);
            // When offline, the submit does nothing, with no message from this method.
            if (ConnectivityReceiver.isConnected()) {
                showpDialog();

                // An edit sends the same fields as an add, plus bus_id taken from the fragment
                // arguments.
                if(isEdit){
                    new editBussiness(usr_id, busi_title, cate_id, city_id, busi_email, busi_address, busi_phone, busi_about, busi_latitude, busi_langitude,getbus_id).execute();
                }else{
                    new addBussiness(usr_id, busi_title, cate_id, city_id, busi_email, busi_address, busi_phone, busi_about, busi_latitude, busi_langitude).execute();
                }
            }
        }
    }

    /**
     * Only checks that an '@' is present: "a@" passes and "abc" fails.
     */
    private boolean isEmailValid(String email) {
        return (email.contains("@"));
    }

    /**
     * Checks only the length, with no digit test: "0123456789" (10 characters) passes and
     * "012345678" (9) fails.
     */
    private boolean isPhoneValid(String phone) {
        return phone.length() > 9;
    }

    /**
     * Loading indicator from the layout, shared by both lookups and the submit. Whichever call
     * hides it first hides it for all of them.
     */
    private AVLoadingIndicatorView progressbar;
    /**
     * GET with no body. The reply should hold a boolean "responce" and a "data" field, which is
     * parsed as a JSON array of City_model. Volley runs both callbacks on the main thread, so they
     * can touch the spinners.
     */
    private void makeGetCityRequest() {
        showpDialog();
        JsonObjectRequest obreq = new JsonObjectRequest(Request.Method.GET, BaseURL.GET_CITY, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    // If the flag is false, the lists and the spinner are left as they were. A
                    // missing key throws JSONException, which is caught, and the indicator is
                    // still hidden after the try.
                    if (response.getBoolean("responce")) {
                        List<City_model> objectList = new ArrayList<City_model>();
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<City_model>>() {
                        }.getType();
                        objectList = gson.fromJson(response.getString("data"), listType);
                        // The prompt goes in before any city so it sits at spinner position 0.
                        // city_menu_id gets no matching entry, which is why callers subtract one.
                        // Both lists are cleared first, so a view made again on Back does not
                        // append duplicates and ids stay aligned with rows.
                        city_menu_id.clear();
                        city_menu.clear();
                        city_menu.add("Choose City*");
                        for (int i = 0; i < objectList.size(); i++) {
                            city_menu.add(objectList.get(i).getCity_name());
                            city_menu_id.add(objectList.get(i).getId());
                        }
                        sp_city.setAdapter(adapter_city);
                        adapter_city.notifyDataSetChanged();
                        // The stored city id's own row is one past its index, after the prompt.
                        // An id not in the list, such as the default "0", selects the prompt.
                        sp_city.setSelection(city_menu_id.indexOf(getbus_city_id) + 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                hidepDialog();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // The fragment may have been detached before the reply arrives, and a Toast needs
                // a live activity.
                if (getActivity() != null) Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                hidepDialog();
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(obreq, "json_city_req");
    }

    /**
     * Flattens two levels into one spinner: each parent is followed by its subcategories, prefixed
     * "- ", and ids are added in the same order so the row-to-id offset holds. Parent A with
     * children B and C gives rows [prompt, A, "- B", "- C"] and ids [A, B, C], so row 2 maps to B.
     */
    private void makeGetCategoryRequest() {
        showpDialog();
        JsonObjectRequest obreq = new JsonObjectRequest(Request.Method.GET, BaseURL.GET_CATEGORIES, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    if (response.getBoolean("responce")) {
                        List<Category> objectList = new ArrayList<Category>();
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<Category>>() {
                        }.getType();
                        objectList = gson.fromJson(response.getString("data"), listType);

                        list_cat_id.clear();
                        list_cat.clear();
                        list_cat.add("Choose Category*");
                        for (int i = 0; i < objectList.size(); i++) {
                            list_cat.add(objectList.get(i).getTitle());
                            list_cat_id.add(objectList.get(i).getId());

                            // A parent whose sub-list is null adds only its own row.
                            if (objectList.get(i).getCategory_sub_datas() != null) {
                                for (int j = 0; j < objectList.get(i).getCategory_sub_datas().size(); j++) {
                                    list_cat.add("- " + objectList.get(i).getCategory_sub_datas().get(j).getTitle());
                                    list_cat_id.add(objectList.get(i).getCategory_sub_datas().get(j).getId());
                                }
                            }
                        }
                        sp_category.setAdapter(adapter_cat);
                        adapter_cat.notifyDataSetChanged();
                        // Likewise the stored category's own row, subcategories included. "0"
                        // keeps the "Choose Category*" prompt selected.
                        sp_category.setSelection(list_cat_id.indexOf(getbus_cat_id) + 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                hidepDialog();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                if (getActivity() != null) Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                hidepDialog();
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(obreq);
    }

    /*Loading indicator*/
    private void showpDialog() {
        progressbar.show();
    }

    private void hidepDialog(){
        progressbar.hide();
    }

    /**
     * Sends a new business. The constructor builds the form fields on the main thread.
     * onPreExecute shows a blocking ProgressDialog, doInBackground posts the fields with the image
     * file, and onPostExecute shows the result and leaves the screen on success.
     */
    public class addBussiness extends AsyncTask<Void, Void, Void> {
        /**
         * Starts false and becomes true only when the server's flag is true, so any exception
         * counts as a failure.
         */
        boolean response;
        String success_msg;
        String error_string;
        ProgressDialog progressDialog;
        JSONParser jsonParser;
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        /**
         * The form names are the server's: the category id goes out as "parent" and the phone
         * number as "bus_contact".
         */
        public addBussiness(String usr_id, String busi_title, String cate_id, String city_id, String busi_email, String busi_address, String busi_phone, String busi_about, String busi_latitude, String busi_langitude) {
            nameValuePairs.add(new NameValuePair("user_id", usr_id));
            nameValuePairs.add(new NameValuePair("bus_title", busi_title));
            nameValuePairs.add(new NameValuePair("parent", cate_id));
            nameValuePairs.add(new NameValuePair("bus_city", city_id));
            nameValuePairs.add(new NameValuePair("bus_email", busi_email));
            nameValuePairs.add(new NameValuePair("bus_address", busi_address));
            nameValuePairs.add(new NameValuePair("bus_contact", busi_phone));
            nameValuePairs.add(new NameValuePair("bus_descri", busi_about));
            nameValuePairs.add(new NameValuePair("bus_latitude", busi_latitude));
            nameValuePairs.add(new NameValuePair("bus_longitude", busi_langitude));
            Log.e(TAG, usr_id);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The four-argument show is indeterminate and cannot be cancelled, so the user waits
            // until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), "", "Submiting bussiness data", true);
            jsonParser = new JSONParser(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Runs off the main thread and reads the fragment's filePath at this moment,
                // sending that file as the "bus_img" part with type image/jpeg.
                String response = jsonParser.execMultiPartPostScriptJSON(BaseURL.ADD_BUSSINESS, nameValuePairs, "image/jpeg", filePath, "bus_img");
                Log.e(TAG, response + "," + filePath);
                JSONObject jObj = new JSONObject(response);
                // If the request or parsing throws, response stays false and error_string holds
                // the exception's message, which onPostExecute shows.
                if (jObj.getBoolean("responce")) {
                    this.response = true;
                    success_msg = jObj.getString("data");
                } else {
                    this.response = false;
                    error_string = jObj.getString("error");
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

    /**
     * Updates an existing business. It sends the same fields as addBussiness with bus_id first,
     * and on success it stays on the form.
     */
    public class editBussiness extends AsyncTask<Void, Void, Void> {
        boolean response;
        String success_msg;
        String error_string;
        ProgressDialog progressDialog;
        JSONParser jsonParser;
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        public editBussiness(String usr_id, String busi_title, String cate_id, String city_id, String busi_email, String busi_address, String busi_phone, String busi_about, String busi_latitude, String busi_langitude,String getbus_id) {
            nameValuePairs.add(new NameValuePair("bus_id", getbus_id));
            nameValuePairs.add(new NameValuePair("user_id", usr_id));
            nameValuePairs.add(new NameValuePair("bus_title", busi_title));
            nameValuePairs.add(new NameValuePair("parent", cate_id));
            nameValuePairs.add(new NameValuePair("bus_city", city_id));
            nameValuePairs.add(new NameValuePair("bus_email", busi_email));
            nameValuePairs.add(new NameValuePair("bus_address", busi_address));
            nameValuePairs.add(new NameValuePair("bus_contact", busi_phone));
            nameValuePairs.add(new NameValuePair("bus_descri", busi_about));
            nameValuePairs.add(new NameValuePair("bus_latitude", busi_latitude));
            nameValuePairs.add(new NameValuePair("bus_longitude", busi_langitude));
            Log.e(TAG, usr_id);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), "", "Updating bussiness data", true);
            jsonParser = new JSONParser(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String response = "";
                // filePath still holds its initial value when no image was picked here, and then
                // only the text fields are posted; after a pick, the scaled file goes as
                // "bus_img".
                if(filePath==""){
                    response = jsonParser.execPostScriptJSON(BaseURL.EDIT_BUSSINESS, nameValuePairs);
                }else{
                    response = jsonParser.execMultiPartPostScriptJSON(BaseURL.EDIT_BUSSINESS, nameValuePairs, "image/jpeg", filePath, "bus_img");
                }
                Log.e(TAG, response + "," + filePath);
                JSONObject jObj = new JSONObject(response);
                // As in addBussiness, an exception leaves response false and error_string holding
                // the exception's message.
                if (jObj.getBoolean("responce")) {
                    this.response = true;
                    success_msg = jObj.getString("data");
                } else {
                    this.response = false;
                    error_string = jObj.getString("error");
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
            // Unlike an add, a successful edit shows the toast and keeps the form open, so the
            // user can keep editing.
            if (response) {
                Toast.makeText(getActivity(), "" + success_msg, Toast.LENGTH_SHORT).show();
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
