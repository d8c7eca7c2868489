/*
 * Binds a list of Featured_model businesses to RecyclerView rows. Each row shows a logo, title,
 * city, address, an optional rating, a featured marker and the distance from the device in whole
 * kilometres. The device position is read once in the constructor from GPSTracker and reused for
 * every row's distance. Tapping a row's more icon opens a popup. Its choices either replace the
 * contentPanel container with an edit, catalog, review or message fragment carrying the row's ids,
 * or post a delete request that, on success, removes the row from the shared list. The context
 * field is taken in onCreateViewHolder, so binding and the popup depend on a holder having been
 * created first.
 */
package Adapter;

import Config.BaseURL;

import Fragment.Add_business_fragment;
import Fragment.Bussiness_review_fragment;
import Fragment.Cataloge_fragment;
import Fragment.Message_fragment;

import Model.Featured_model;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.CustomVolleyJsonRequest;
import util.GPSTracker;
import util.Session_management;

public class Manage_business_rv_adapter extends RecyclerView.Adapter<Manage_business_rv_adapter.MyViewHolder> {

    /**
     * Backing list for both counting and binding. It is the caller's list object itself, so
     * removals made by the delete callback also change the caller's list.
     */
    private List<Featured_model> modelList;
    private Context context;
    /**
     * Highest position animated so far. It starts at -1 so that position 0 is the first to
     * animate.
     */
    private int lastPosition = -1;
    Session_management sessionManagement;
    /**
     * Device coordinates used as the start point of every distance. They stay 0.0 when the tracker
     * cannot give a location or reports exactly 0.0.
     */
    Double cur_latitude,cur_longitude;
    Double radiou;

    private List<Featured_model> mFilteredList;

    /**
     * The context parameter is used here only for GPSTracker and is not stored, so the context
     * field stays unset until onCreateViewHolder runs. When location is unavailable, the settings
     * alert is shown and both coordinates keep their 0.0 defaults.
     */
    public Manage_business_rv_adapter(List<Featured_model> modelList,Context context) {
        cur_longitude=cur_latitude=0.0;
        radiou=60.0;
        this.modelList = modelList;
        this.mFilteredList = modelList;
        GPSTracker gps=new GPSTracker(context);
        if (gps.canGetLocation()){
            if (gps.getLatitude()!=0.0){
                cur_latitude=gps.getLatitude();
            }
            if (gps.getLongitude()!=0.0){
                cur_longitude=gps.getLongitude();
            }
        }else {
            gps.showSettingsAlert();
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.manage_business_rv_item, parent, false);
        // Saved here because the constructor does not keep its context. Glide, the row animation,
        // the popup and the Toasts all read this field.
        context = parent.getContext();
        sessionManagement = new Session_management(context);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int position) {

        final Featured_model model = modelList.get(position);

        // The model's logo path is appended to the business image base URL. The placeholder shows
        // until the load finishes, and DiskCacheStrategy.ALL keeps downloaded images on disk for
        // reuse across binds.
        Glide.with(context)
                .load(BaseURL.IMG_BUSSNESS_URL + model.getBus_logo())
                .centerCrop()
                .placeholder(R.drawable.pre_loading)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(viewHolder.image);

        viewHolder.title.setText(model.getBus_title());
        viewHolder.location.setText(model.getCity_name());
        viewHolder.address.setText(model.getBus_address());


        // A null rating hides the bar. Otherwise the string is parsed as a float, so "3.5" shows
        // three and a half stars.
        if (model.getAvg_rating()==null){
            viewHolder.ratingBar.setVisibility(View.GONE);
        }else{
            viewHolder.ratingBar.setVisibility(View.VISIBLE);
            viewHolder.ratingBar.setRating(Float.parseFloat(model.getAvg_rating()));
        }


        // The featured marker shows only when the flag string is exactly "1". Any other value
        // hides it, which also resets the marker on recycled rows.
        if (model.getIs_featured().equals("1")) {
            viewHolder.hint.setVisibility(View.VISIBLE);
        } else {
            viewHolder.hint.setVisibility(View.GONE);

        }

        // Distance is computed fresh on every bind. It runs from the stored device coordinates to
        // the business coordinates parsed from the model's strings.
        Location startPoint=new Location("point A");
        startPoint.setLatitude(cur_latitude);
        startPoint.setLongitude(cur_longitude);

        Location endPoint=new Location("point B");
        endPoint.setLatitude(Double.parseDouble(model.getBus_latitude()));
        endPoint.setLongitude(Double.parseDouble(model.getBus_longitude()));

        // distanceTo gives metres as a float. Dividing by 1000 gives kilometres, and the int cast
        // drops the fraction, so 12,750 m becomes 12.75 and is shown as "12km".
        double distance=startPoint.distanceTo(endPoint)/1000;
        int distanceKM= (int) distance;
        viewHolder.km.setText(distanceKM+"km");

        setAnimation(viewHolder.itemView, position);


    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    /**
     * Animates a row only the first time its position is passed while moving down. With
     * lastPosition at 4, binding position 5 animates and sets it to 5, while rebinding position 3
     * on scroll back does nothing.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.pop_out);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    /**
     * Holds one row's views. Every clickable view routes to the same onClick, but only the more
     * icon has an action.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView title, location, address,km;
        public ImageView image, hint, more;
        public RatingBar ratingBar;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.tv_mg_bussness_title);
            location = (TextView) view.findViewById(R.id.tv_mg_bussness_location);
            address = (TextView) view.findViewById(R.id.tv_mg_bussness_address);
            km = (TextView) view.findViewById(R.id.tv_mg_bussness_km);

            image = (ImageView) view.findViewById(R.id.iv_mg_bussness_img);
            hint = (ImageView) view.findViewById(R.id.iv_mg_bussness_hint);
            more = (ImageView) view.findViewById(R.id.iv_mg_bussness_more);

            ratingBar = (RatingBar) view.findViewById(R.id.rb_mg_bussness);

            more.setOnClickListener(this);
            image.setOnClickListener(this);
            address.setOnClickListener(this);
            location.setOnClickListener(this);
            title.setOnClickListener(this);
            km.setOnClickListener(this);
            ratingBar.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The adapter position is read at click time rather than bind time, so it reflects
            // rows removed since the bind.
            int position = getAdapterPosition();

            if (id == R.id.iv_mg_bussness_more) {
                showPopup(position);
            }
        }

        public void showPopup(final int position) {

            // The popup is anchored to this holder's more icon and uses the context saved in
            // onCreateViewHolder.
            final PopupMenu menu = new PopupMenu(context, more, Gravity.CENTER);
            menu.getMenuInflater().inflate(R.menu.manage_business_popup_list, menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    Fragment fragment;
                    Bundle bundle = new Bundle();
                    // Edit passes the row's full set of business fields to Add_business_fragment
                    // under the bus_ keys, so that fragment receives the row's current values.
                    if (id == R.id.edit) {
                         fragment = new Add_business_fragment();
                        bundle.putString("bus_id", modelList.get(position).getBus_id());
                        bundle.putString("bus_title", modelList.get(position).getBus_title());
                        bundle.putString("bus_email", modelList.get(position).getBus_email());
                        bundle.putString("bus_contact", modelList.get(position).getBus_contact());
                        bundle.putString("bus_cat_id", modelList.get(position).getCategory_id());
                        bundle.putString("bus_city_id", modelList.get(position).getCity_id());
                        bundle.putString("bus_address", modelList.get(position).getBus_address());
                        bundle.putString("bus_lat", modelList.get(position).getBus_latitude());
                        bundle.putString("bus_long", modelList.get(position).getBus_longitude());
                        bundle.putString("bus_logo", modelList.get(position).getBus_logo());
                        bundle.putString("bus_desc", modelList.get(position).getBus_description());
                        // Each navigation branch replaces the contentPanel container and adds the
                        // transaction to the back stack, so Back returns to this list. The cast
                        // requires the saved context to be an Activity.
                        fragment.setArguments(bundle);
                        ((Activity) context).getFragmentManager()
                                .beginTransaction().replace(R.id.contentPanel, fragment)
                                .addToBackStack(null)
                                .commit();
                        return true;
                    } else if (id == R.id.delete) {
                       // Delete passes the model as well as its id, so the success callback can
                       // find the row by identity after the request returns.
                       String bus_id=modelList.get(position).getBus_id();
                        makeDeleteBusiness(bus_id,modelList.get(position));
                        return true;
                    } else if (id == R.id.catalog) {
                         // Catalog needs the category id, business id and title. Review and
                         // message need only bus_id.
                         fragment = new Cataloge_fragment();
                        bundle.putString("cat_id", modelList.get(position).getCategory_id());
                        bundle.putString("bus_id", modelList.get(position).getBus_id());
                        bundle.putString("bus_title", modelList.get(position).getBus_title());
                        fragment.setArguments(bundle);
                        ((Activity) context).getFragmentManager()
                                .beginTransaction().replace(R.id.contentPanel, fragment)
                                .addToBackStack(null)
                                .commit();
                        return true;
                    } else if (id == R.id.review) {
                         fragment=new Bussiness_review_fragment();
                        bundle.putString("bus_id",modelList.get(position).getBus_id());
                        fragment.setArguments(bundle);
                        ((Activity) context).getFragmentManager()
                                .beginTransaction().replace(R.id.contentPanel, fragment)
                                .addToBackStack(null)
                                .commit();
                        return true;
                    } else if (id == R.id.msg) {
                         fragment=new Message_fragment();
                        bundle.putString("bus_id",modelList.get(position).getBus_id());
                        fragment.setArguments(bundle);
                        ((Activity) context).getFragmentManager()
                                .beginTransaction().replace(R.id.contentPanel, fragment)
                                .addToBackStack(null)
                                .commit();
                        return true;
                    }
                    return onMenuItemClick(item);
                }
            });

            menu.show();
        }

    }


    /**
     * Posts bus_id to the delete endpoint. If the "responce" flag is true, the server's "data"
     * text is shown and the model's row is dropped. Otherwise the "error" text is shown and the list
     * is left as it is.
     */
    private void makeDeleteBusiness(final String bus_id, final Featured_model model) {
        // The only request parameter is bus_id, posted to BaseURL.DELETE_BUSSINESS.
        Map<String,String> params=new HashMap<>();
        params.put("bus_id",bus_id);

        CustomVolleyJsonRequest volleyJsonRequest=new CustomVolleyJsonRequest(Request.Method.POST, BaseURL.DELETE_BUSSINESS, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response is logged under Add_business_fragment's simple name, not this
                // adapter's.
                Log.d(Add_business_fragment.class.getSimpleName(),response.toString());
                try {
                    // getBoolean and getString throw JSONException when a key is missing or cannot
                    // be converted. The exception is caught below and only printed, so no Toast
                    // appears and the list is unchanged.
                    Boolean res=response.getBoolean("responce");
                    if (res){
                        String data=response.getString("data");
                        Toast.makeText(context, ""+data, Toast.LENGTH_SHORT).show();
                        // The row is looked up again, as rows above may have been deleted since the
                        // menu was opened. The list and the notifications must use the same index.
                        int pos=modelList.indexOf(model);
                        modelList.remove(pos);
                        notifyItemRemoved(pos);
                        // With five rows and the deleted one at index 2, the list drops to four,
                        // and rows from index 2 onward are rebound so that their positions are
                        // refreshed.
                        notifyItemRangeChanged(pos, modelList.size());
                    }else{
                        String data=response.getString("error");
                        Toast.makeText(context, ""+data, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(Add_business_fragment.class.getSimpleName(), "Error: " + error.getMessage());
                // Network or server failures only log and show Volley's error message, and the
                // list is left untouched.
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // The request goes onto the app-wide queue under this tag.
        AppController.getInstance().addToRequestQueue(volleyJsonRequest,"json_obj_delete_bussiness_req");
    }


}
