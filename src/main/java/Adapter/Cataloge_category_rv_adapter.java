/*
 * Lists catalogue categories as rows of title and parent value, each with a popup menu offering
 * delete or edit. Delete posts the category id through Volley when a connection exists and, on a
 * true server status, removes that model from the list and animates the row out. Edit sends an
 * "Advance_Edit" broadcast carrying the category's title, parent and id as extras. The context
 * comes from the parent in onCreateViewHolder, and the row position is fixed when the popup opens.
 */
package Adapter;

import Config.BaseURL;

import Fragment.Add_cataloge_category_fragment;

import Model.Cataloge_category_model;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.syrilix.AppController;
import com.syrilix.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConnectivityReceiver;
import util.CustomVolleyJsonRequest;

public class Cataloge_category_rv_adapter extends RecyclerView.Adapter<Cataloge_category_rv_adapter.MyViewHolder> {

    /**
     * Stored by reference, so a delete also removes the item from the caller's list.
     */
    private List<Cataloge_category_model> modelList;
    /**
     * Set in onCreateViewHolder, so it is null until the first row is created; popups, animations,
     * toasts and broadcasts all use it.
     */
    private Context context;

    //variable for animation
    private int lastPosition = -1;


    public Cataloge_category_rv_adapter(List<Cataloge_category_model> modelList) {
        this.modelList = modelList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cataloge_item_category_rv_item, parent, false);
        context = parent.getContext();
        final MyViewHolder holder = new MyViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Cataloge_category_model current = modelList.get(position);


        holder.title.setText(current.getTitle());
        // The detail line shows the parent value, the same value sent as cat_id on edit.
        holder.detail.setText(current.getParent());


        setAnimation(holder.itemView, position);

    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title, detail;
        public ImageView iv_popup;

        public MyViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.tv_cataloge_cat_title);
            detail = view.findViewById(R.id.tv_cataloge_cat_detail);
            iv_popup = view.findViewById(R.id.iv_cataloge_cat_popup);

            // Only the popup icon listens for taps; a tap anywhere else on the row does nothing.
            iv_popup.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // This position is captured now and passed into the popup, so the menu acts on the row
            // that was tapped.
            int index = this.getAdapterPosition();
            if (id == R.id.iv_cataloge_cat_popup) {
                showPopup(index);
            }
        }

        // for displaying popup
        public void showPopup(final int pos) {
            // The popup is anchored to the icon that opened it.
            PopupMenu popup = new PopupMenu(context, iv_popup, Gravity.CENTER);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.cataloge_popup_menu, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.cata_delete:
                            // The model is passed on with the id so the response handler can find
                            // the row again with indexOf rather than trust this stored position.
                            String id = modelList.get(pos).getId();

                            // Cataloge Cat id delete.
                            if (ConnectivityReceiver.isConnected()) {
                                // get post json request for delete
                                makeDeleteCatalogeCat(id,modelList.get(pos));
                            }

                            return true;
                        case R.id.cata_edit:
                            //code for go to next activity
                            Intent intent = new Intent("Advance_Edit");
                            intent.putExtra("type", "Edit");
                            intent.putExtra("title", modelList.get(pos).getTitle());
                            intent.putExtra("cat_id",modelList.get(pos).getParent());
                            intent.putExtra("cata_cat_id",modelList.get(pos).getId());
                            context.sendBroadcast(intent);
                            return true;
                        default:
                    }
                    return onMenuItemClick(item);
                }
            });
            popup.show();
        }

    }

    private void setAnimation(View viewToAnimate , int position){
        // Only positions beyond the highest already animated pop in; lastPosition is only ever
        // raised, so rows that shift up after a delete are not animated again.
        if (position>lastPosition){
            Animation animation = AnimationUtils.loadAnimation(context,R.anim.pop_out);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }

    }


    // method delete catalogecat by id
    private void makeDeleteCatalogeCat(String id, final Cataloge_category_model model) {

        // The fragment's class name serves only as the log tag.
        String TAG = Add_cataloge_category_fragment.class.getSimpleName();

        Map<String, String> params = new HashMap<String, String>();
        // The delete post sends just the category id.
        params.put("id",id);
        CustomVolleyJsonRequest jsonReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.DELETE_CATALOGE_CAT, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    // The success flag is under "responce"; the list is changed only when it is
                    // true, and otherwise the "error" text is shown.
                    Boolean status = response.getBoolean("responce");
                    if (status) {
                        String msg = response.getString("data");

                        Toast.makeText(context, "" + msg, Toast.LENGTH_SHORT).show();
                        // The row is looked up again, as rows above may have been deleted since the
                        // popup opened, and removed from the list before notifying.
                        // notifyItemRangeChanged then rebinds the rows that shifted up, so their
                        // positions stay current.
                        int position = modelList.indexOf(model);
                        modelList.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position,modelList.size());

                    } else {
                        String msg = response.getString("error");
                        Toast.makeText(context, "" + msg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Failures leave the list unchanged and show the Volley error message.
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(jsonReq, "json_obj_delete_cataloge_cat_req");
    }


}
