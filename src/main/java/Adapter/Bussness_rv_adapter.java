/*
 * Binds business listings to card rows in a RecyclerView, showing logo, title, city, address,
 * average rating, a featured marker and the whole-kilometre distance from the device position read
 * once at construction. Row taps go three ways: the call icon dials the business contact after
 * checking the phone permission, the mail icon opens a dialog that posts a message through Volley
 * for a logged-in user, and every other registered view opens ScrollingActivity with the business
 * fields as extras. filter swaps the shown list for a case-insensitive match. onCreateViewHolder
 * sets the context and session that binding and click handling then rely on.
 */
package Adapter;

import Config.BaseURL;

import Model.Featured_model;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syrilix.AppController;
import com.syrilix.R;
import com.syrilix.ScrollingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConnectivityReceiver;
import util.CustomVolleyJsonRequest;
import util.GPSTracker;
import util.Session_management;

public class Bussness_rv_adapter extends RecyclerView.Adapter<Bussness_rv_adapter.MyViewHolder> {

    /**
     * Both start as the caller's list; filter points both at a new filtered list, and rows, item
     * count and clicks all read modelList.
     */
    private List<Featured_model> modelList,mFilteredList;
    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first row is created;
     * the constructor's context argument is only passed to GPSTracker.
     */
    private Context context;
    Session_management sessionManagement;

    /**
     * Device position in degrees; an axis stays 0.0 when the tracker has no location or reports
     * 0.0, and distances are then measured from that point.
     */
    Double cur_latitude,cur_longitude;

    Double radiou = 60d;

    //variable for animation
    private int lastPosition = -1;

    public Bussness_rv_adapter(List<Featured_model> modelList, Context context) {
        this.cur_latitude = 0.0d;
        this.cur_longitude = 0.0d;
        this.modelList = modelList;
        this.mFilteredList = modelList;

        // create class object
        GPSTracker gps = new GPSTracker(context);
        // check if GPS enabled
        if(gps.canGetLocation()){

            // A reading of exactly 0.0 counts as no fix, so the 0.0 default set above is kept for
            // that axis.
            if(gps.getLatitude() != 0.0){
                cur_latitude = gps.getLatitude();
            }
            if(gps.getLongitude() != 0.0){
                cur_longitude = gps.getLongitude();
            }

        }else{
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            gps.showSettingsAlert();
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.featured_recycler_item, parent, false);
        context = parent.getContext();
        // A new Session_management is made for each holder created, and the click handlers use
        // whichever was made last.
        sessionManagement = new Session_management(context);
        MyViewHolder holder = new MyViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // After filter this list holds only the matching businesses, so positions refer to the
        // filtered order.
        Featured_model current = modelList.get(position);

        // The image URL is the base path with the logo name appended; the placeholder shows until
        // loading ends and the result is kept in the disk cache.
        Glide.with(context)
                .load(BaseURL.IMG_BUSSNESS_URL + current.getBus_logo())
                .placeholder(R.drawable.pre_loading)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(holder.image);

        holder.title.setText(current.getBus_title());
        holder.location.setText(current.getCity_name());
        holder.address.setText(current.getBus_address());
        // avg_rating arrives as text, so parseFloat throws NumberFormatException on a non-numeric
        // value and NullPointerException on null.
        holder.ratingBar.setRating(Float.parseFloat(current.getAvg_rating()));

        // Only the exact string "1" shows the featured marker, and GONE also frees its space; both
        // branches are set because holders are reused for other rows.
        if (current.getIs_featured().equals("1")) {
            holder.hint.setVisibility(View.VISIBLE);
        } else {
            holder.hint.setVisibility(View.GONE);
        }

        // The provider names are labels only; distanceTo works from the coordinates alone.
        Location locationA = new Location("point A");
        locationA.setLatitude(cur_latitude);
        locationA.setLongitude(cur_longitude);

        Location locationB = new Location("point B");

        locationB.setLatitude(Double.parseDouble(current.getBus_latitude()));
        locationB.setLongitude(Double.parseDouble(current.getBus_longitude()));

        // distanceTo returns metres, divided by 1000 for kilometres and then truncated: 12,987 m
        // gives 12.987 and shows "12km", and anything under 1,000 m shows "0km".
        float distance = (locationA.distanceTo(locationB) / 1000.0f);
        int distanceKM = (int) distance;
        holder.km.setText(distanceKM + "km");

        // Called on every bind; setAnimation decides whether this position still needs its entry
        // animation.
        setAnimation(holder.itemView,position);

    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    // filter list for search
    public void filter(List<Featured_model> models , String query) {
        // The query and each field are lowercased, so matching ignores case, and an empty query
        // keeps every model because contains("") is true.
        query = query.toLowerCase();
        List<Featured_model> filteredModelList = new ArrayList<>();
        // Matching runs over the passed list, not the one shown now, so a wider query only brings
        // rows back when the caller passes the full list.
        for (Featured_model model : models) {
            final String city = model.getCity_name().toLowerCase();
            final String title = model.getBus_title().toLowerCase();
            final String add = model.getBus_address().toLowerCase();

            if (title.contains(query) || add.contains(query) || city.contains(query)) {
                filteredModelList.add(model);
            }
        }
        mFilteredList = filteredModelList;
        modelList = filteredModelList;
        // Every row is redrawn because old and new positions have no mapping between them.
        notifyDataSetChanged();
    }


    /**
     * Inner class, so click handling reads the adapter's current modelList, context and session at
     * the moment of the tap.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title, location,address,km;
        public ImageView image,hint,call,mail;
        public RatingBar ratingBar;

        public MyViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.tv_bussness_title);
            location = view.findViewById(R.id.tv_bussness_location);
            address = view.findViewById(R.id.tv_bussness_address);
            km = view.findViewById(R.id.tv_bussness_km);
            ratingBar = view.findViewById(R.id.rb_bussness);

            image = view.findViewById(R.id.iv_bussness_img);
            hint = view.findViewById(R.id.iv_bussness_hint);
            call = view.findViewById(R.id.iv_bussness_call);
            mail = view.findViewById(R.id.iv_bussness_mail);


            // One listener serves eight views; onClick tells the call and mail icons apart by id
            // and treats every other view as a request for the details screen.
            call.setOnClickListener(this);
            mail.setOnClickListener(this);
            image.setOnClickListener(this);
            address.setOnClickListener(this);
            location.setOnClickListener(this);
            title.setOnClickListener(this);
            km.setOnClickListener(this);
            ratingBar.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it matches the current modelList after
            // filtering.
            int index = this.getAdapterPosition();
            if (v.getId() == R.id.iv_bussness_call) {
                // call
                String contect = modelList.get(index).getBus_contact();

                // Without CALL_PHONE the permission is requested with code 105 and nothing is
                // dialled, so the user taps again after granting; the cast needs the context to be
                // an Activity.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CALL_PHONE}, 105);
                }
                else
                {
                    // ACTION_CALL places the call at once instead of opening the dialer, which is
                    // why the permission is checked first.
                    Intent callIntnet = new Intent(Intent.ACTION_CALL);
                    callIntnet.setData(Uri.parse("tel:"+contect));
                    context.startActivity(callIntnet);
                }

            }

            else if (v.getId() == R.id.iv_bussness_mail) {
                // add message
                if(sessionManagement.isLoggedIn()){
                    // call dialog to add message
                    showAddMsg(modelList.get(index).getBus_id());
                }
                else {
                    sessionManagement.checkLogin();
                }
            }
            else {
                // onitemclick go to next activity
                Intent intent = new Intent(context, ScrollingActivity.class);
                    // Every value is copied from the model as text, including latitude and
                    // longitude under the keys "lat" and "lang".
                    intent.putExtra("bus_id",modelList.get(index).getBus_id());
                    intent.putExtra("bus_title",modelList.get(index).getBus_title());
                    intent.putExtra("user_name",modelList.get(index).getUser_fullname());
                    intent.putExtra("bus_address",modelList.get(index).getBus_address());
                    intent.putExtra("bus_desc",modelList.get(index).getBus_description());
                    intent.putExtra("bus_rate",modelList.get(index).getAvg_rating());
                    intent.putExtra("bus_contact",modelList.get(index).getBus_contact());
                    intent.putExtra("bus_logo",modelList.get(index).getBus_logo());
                    intent.putExtra("lat",modelList.get(index).getBus_latitude());
                    intent.putExtra("lang",modelList.get(index).getBus_longitude());
                    intent.putExtra("city",modelList.get(index).getCity_name());
                context.startActivity(intent);
            }
        }
    }

    /**
     * animation setup for appear items
     * @param viewToAnimate
     * @param position
     */
    private void setAnimation(View viewToAnimate , int position){
        // Only positions beyond the highest already animated pop in, so scrolling back up does not
        // replay it; lastPosition is only ever raised here, filter included.
        if (position>lastPosition){
            Animation animation = AnimationUtils.loadAnimation(context,R.anim.pop_out);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }

    }


    /**
     * show popup for add message in bussness
     * @param bus_id
     */
    private void showAddMsg(final String bus_id){

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.add_message_dialog, (ViewGroup) ((Activity)context).findViewById(R.id.ll_message_dialog_layout));

        final EditText et_msg = view.findViewById(R.id.et_add_msg);

        alert.setView(view);

        alert.setPositiveButton("Send Message", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                String msg = et_msg.getText().toString();
                // The button closes the dialog in every case, so an empty message or a missing
                // connection ends with nothing sent and no notice.
                if (!msg.isEmpty()) {
                    String user_id = sessionManagement.getUserDetails().get("user_id");
                    // check is internet is available or not
                    if (ConnectivityReceiver.isConnected()){
                        // call post for insert new message
                        makeAddMessage(bus_id,user_id,msg);
                    }
                }
            }
        });

        alert.setNegativeButton("Cancle", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = alert.create();
        // Dialog buttons exist only after show, so the Cancel text colour is set in the show
        // listener instead of straight after create.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            }
        });

        dialog.show();
    }

    // method to add msg
    private void makeAddMessage(String bus_id, String user_id, String msg) {

        // Form fields for the add-message post: business id, sender user id and the typed text.
        Map<String, String> params = new HashMap<String, String>();
        params.put("business_id",bus_id);
        params.put("user_id",user_id);
        params.put("new_message",msg);

        CustomVolleyJsonRequest jsonReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.ADD_MESSAGE, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("list", response.toString());

                try {
                    // The success flag is under "responce": true shows the "data" text, false
                    // shows the "error" text, and a missing key ends in the JSONException branch
                    // with only a stack trace.
                    Boolean status = response.getBoolean("responce");
                    if (status) {
                        String msg1 = response.getString("data");
                        Toast.makeText(context, ""+msg1, Toast.LENGTH_SHORT).show();
                    } else {
                        String msg1 = response.getString("error");
                        Toast.makeText(context, ""+msg1, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("list", "Error: " + error.getMessage());
                // Network or server failures are shown to the user as the Volley error message.
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(jsonReq,"json_obj_add_msg_req");
    }

}
