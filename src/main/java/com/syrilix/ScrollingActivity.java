/*
 * Shows the detail page of one business from values passed as intent extras, and sends the page's
 * controls to other screens or actions. onCreate reads the extras into fields, fills the header
 * image, title, texts and rating, and registers this activity as click listener for all six
 * controls. It also sets the bookmark icon from the local database. onClick first closes the
 * floating menu, then branches on the view id: phone call, bookmark toggle, reviews, map, message
 * dialog or product list. Sending a message runs showAddMsg, then makeAddMessage, which posts to
 * the server and toasts its reply.
 */
package com.syrilix;

import Config.BaseURL;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionMenu;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConnectivityReceiver;
import util.CustomVolleyJsonRequest;
import util.DatabaseHandler;
import util.Session_management;

public class ScrollingActivity extends AppCompatActivity implements View.OnClickListener {

    private static String TAG = ScrollingActivity.class.getSimpleName();

    private RelativeLayout rl_ourproduct;

    private CollapsingToolbarLayout toolbarlayout;

    private ImageView iv_header_img, iv_back, iv_fav;

    private TextView tv_header_title, tv_content_location, tv_content_title, tv_content_about;

    private RatingBar ratingBar;


    private com.github.clans.fab.FloatingActionButton fab_map, fab_rate;
    private FloatingActionButton fab_call, fab_mail;

    private FloatingActionMenu actionMenu;

    /**
     * These extras are kept as fields because onClick and the message request pass them on. The
     * other extras are used only in onCreate.
     */
    private String bus_id;
    private String bus_title;
    private String bus_address;
    private String bus_contact;
    /**
     * Latitude and longitude stay as strings and are forwarded unchanged to MapsActivity.
     */
    private String lat;
    private String longi;
    private String city;


    /**
     * Local bookmark store keyed by business id; it is read at start-up and toggled by the heart
     * icon.
     */
    private DatabaseHandler db;

    private Session_management sessionManagement;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title is cleared before the toolbar becomes the action bar; the business title is
        // set on it once the extras are read.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        sessionManagement = new Session_management(this);
        //Database Variable
        db = new DatabaseHandler(this);


        //CardView
        tv_content_title = findViewById(R.id.tv_bussness_detail_title);
        tv_content_location = findViewById(R.id.tv_bussness_detail_location);
        tv_content_about = findViewById(R.id.tv_bussness_detail_about);
        rl_ourproduct = findViewById(R.id.rl_our_product);

        fab_call = findViewById(R.id.fab_bussness_detail_call);
        fab_mail = findViewById(R.id.fab_bussness_detail_mail);
        fab_rate = findViewById(R.id.fab_bussness_detail_rate);
        fab_map = findViewById(R.id.fab_bussness_detail_map);
        actionMenu = findViewById(R.id.fab_business_menu);

        ratingBar =findViewById(R.id.rb_bussness_detail);

        //Toolbar
        toolbarlayout = findViewById(R.id.toolbar_layout);
        iv_header_img = findViewById(R.id.iv_bussness_detail_header_img);
        iv_fav = findViewById(R.id.iv_bussness_detail_fav);


        final Intent intent = getIntent();

        // Callers must start this screen with extras, since getExtras is used without a null
        // check. Keys missing from the extras yield null strings.
        bus_id = intent.getExtras().getString("bus_id");
        bus_title = intent.getExtras().getString("bus_title");
        String bus_user_name = intent.getExtras().getString("user_name");
        bus_address = intent.getExtras().getString("bus_address");
        String bus_desc = intent.getExtras().getString("bus_desc");
        String bus_rating = intent.getExtras().getString("bus_rate");
        bus_contact = intent.getExtras().getString("bus_contact");
        String bus_logo = intent.getExtras().getString("bus_logo");
        lat = intent.getExtras().getString("lat");
        longi = intent.getExtras().getString("lang");
        city = intent.getExtras().getString("city");


        // The logo file name is appended to the image base URL. The placeholder shows until Glide
        // finishes loading and cropping the image.
        Glide.with(this)
                .load(BaseURL.IMG_BUSSNESS_URL + (bus_logo))
                .centerCrop()
                .placeholder(R.drawable.pre_loading)
                .crossFade()
                .into(iv_header_img);

        // The card title joins owner name and contact; for example, "Owner" and "12345" give
        // "Owner (12345)".
        String bus_tilt = bus_user_name + " (" + bus_contact + ")";
        toolbar.setTitle(bus_title);

        // The Up arrow behaves like Back and returns to whichever screen opened this one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        } );




        tv_content_title.setText(bus_tilt);
        tv_content_location.setText(bus_address);
        tv_content_about.setText(bus_desc);
        // bus_rate must be a decimal number string such as "3.5", because Float.parseFloat throws
        // on anything else, including null.
        ratingBar.setRating(Float.parseFloat(bus_rating));
        // add listener

        fab_mail.setOnClickListener(this);
        fab_call.setOnClickListener(this);
        fab_map.setOnClickListener(this);
        fab_rate.setOnClickListener(this);
        iv_fav.setOnClickListener(this);
        rl_ourproduct.setOnClickListener( this );

        //Bookmark Button in Local Database
        if (db.isFav(bus_id)) {

            // Filled heart when this business is already bookmarked locally, outline otherwise.
            // onClick keeps the icon in step after each toggle.
            iv_fav.setBackgroundResource(R.drawable.ic_favorite_black);

        } else {
            iv_fav.setBackgroundResource(R.drawable.ic_favorite_border_black);
        }


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Closing the floating menu first keeps it from staying open behind a new screen or
        // dialog, whichever control was tapped.
        if (actionMenu.isOpened()) {
            actionMenu.close(true);
        }


        if (id == R.id.fab_bussness_detail_call) {

            //call a provider

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Without CALL_PHONE, this tap only asks for the permission under request code 105
                // and does not dial. Dialing happens only when the permission is already granted
                // at tap time.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        105);
            } else {

                Intent intent = new Intent(Intent.ACTION_CALL);
                // ACTION_CALL places the call to bus_contact straight away, unlike ACTION_DIAL,
                // which only opens the dialer.
                intent.setData(Uri.parse("tel:" + bus_contact));
                startActivity(intent);
            }


        } else if (id == R.id.iv_bussness_detail_fav) {

            // checkLogin runs on every tap. The toggle below still needs both a logged-in session
            // and a connection; otherwise nothing changes.
            sessionManagement.checkLogin();


            //ADD Favourites list, for a logged-in user only, like the other actions
            if (sessionManagement.isLoggedIn() && ConnectivityReceiver.isConnected()) {

                // setFav flips the stored state. The code reads true as "now bookmarked" and false
                // as "just removed", and sets the icon and toast to match.
                Boolean boolean_fav = db.setFav(bus_id);

                if (boolean_fav) {

                    //bookmark Icon
                    iv_fav.setBackgroundResource(R.drawable.ic_favorite_black);

                    Toast.makeText(ScrollingActivity.this, "Added Bookmark", Toast.LENGTH_SHORT).show();

                } else {

                    iv_fav.setBackgroundResource(R.drawable.ic_favorite_border_black);

                    Toast.makeText(ScrollingActivity.this, "Remove Bookmark", Toast.LENGTH_SHORT).show();

                }

            }
        } else if (id == R.id.fab_bussness_detail_rate) {


            //show reviews

            Intent intent = new Intent(ScrollingActivity.this, Review_activity.class);
            // Review_activity reads "bus_id" from its extras and loads the reviews for that
            // business.
            intent.putExtra("bus_id", bus_id);
            startActivity(intent);


        } else if (id == R.id.fab_bussness_detail_map) {


            //show location on map
            Intent intent = new Intent(ScrollingActivity.this, MapsActivity.class);
            // Longitude is passed on under the key "lang", the same key it arrived under.
            intent.putExtra("lat", lat);
            intent.putExtra("lang", longi);
            intent.putExtra("city", city);
            intent.putExtra("bus_title", bus_title);
            intent.putExtra("bus_address", bus_address);
            startActivity(intent);


        } else if (id == R.id.fab_bussness_detail_mail) {

            // Messaging needs a user id, so a user who is not logged in goes to checkLogin instead
            // of the dialog.
            if (sessionManagement.isLoggedIn()) {
                showAddMsg();
            } else {
                sessionManagement.checkLogin();
            }

        } else if (id == R.id.rl_our_product) {

            //Your Product
            Intent intent = new Intent(ScrollingActivity.this, Our_product_activity.class);
            // The product list receives only the id and title.
            intent.putExtra("bus_id",bus_id);
            intent.putExtra("bus_title",bus_title);
            startActivity(intent);


        }

    }

    /**
     * Shows a dialog with one text field. Send Message posts the text through makeAddMessage only
     * when it is non-empty and the device is online; otherwise the dialog just closes. As in the
     * review dialog, the Cancel text colour is set once the dialog is shown, when its buttons
     * exist.
     */
    private void showAddMsg() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ScrollingActivity.this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.add_message_dialog, (ViewGroup) findViewById(R.id.ll_message_dialog_layout));


        final EditText et_msg = v.findViewById(R.id.et_add_msg);

        builder.setView(v);

        //Click a Add Msg Button
        builder.setPositiveButton("Send Message", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String user_msg = et_msg.getText().toString();

                if (!user_msg.isEmpty()) {


                    //get user id from sharePreference
                    HashMap<String, String> user = sessionManagement.getUserDetails();
                    // The user id comes from the saved session; the mail button opens this dialog
                    // only for a logged-in user.
                    String get_user_id = user.get("user_id");

                    if (ConnectivityReceiver.isConnected()) {

                        makeAddMessage(bus_id, get_user_id, user_msg);

                    }


                }
            }
        });

        //Click a Cancle Button
        builder.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });


        //Set color of Alertdialog button text
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);

            }
        });

        dialog.show();


    }

    /**
     * Adding a Message
     */
    private void makeAddMessage(String bus_id, String user_id, String message) {

        // Posts business_id, user_id and new_message. The reply carries a "responce" boolean, with
        // "data" on success or "error" on failure, and either string is shown as a toast. No
        // progress indicator is shown here, so the toast is the only sign the request finished.
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("business_id", bus_id);
        postParam.put("user_id", user_id);
        postParam.put("new_message", message);

        CustomVolleyJsonRequest jsonObjReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.ADD_MESSAGE, postParam, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    Boolean res = response.getBoolean("responce");

                    if (res) {

                        String data = response.getString("data");
                        Toast.makeText(ScrollingActivity.this, "" + data, Toast.LENGTH_SHORT).show();

                    } else {

                        String error = response.getString("error");
                        Toast.makeText(ScrollingActivity.this, "" + error, Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    // A reply without the expected keys lands here and is only logged, so the user
                    // sees no toast.
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server failures show Volley's error message in a toast.
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                Toast.makeText(ScrollingActivity.this, error.getMessage(),
                        Toast.LENGTH_SHORT).show();


            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_add_msg_req");

    }

}
