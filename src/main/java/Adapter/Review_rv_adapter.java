/*
 * Shows a list of reviews in a RecyclerView where each row can be swiped open to reveal a delete
 * button, and deletes a review on the server before removing it from the list. onCreateViewHolder
 * inflates a row and keeps the Context that toasts and animations later use. onBindViewHolder
 * fills the row from the shared modelList, wires the delete button and registers the row with the
 * swipe library's item manager. A delete tap closes open rows and, when online, makeDeleteReview
 * posts the review id; a successful reply removes that model from modelList and notifies the
 * adapter.
 */
package Adapter;

import Config.BaseURL;

import Model.Review_model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.syrilix.AppController;
import com.syrilix.R;
import com.syrilix.Review_activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConnectivityReceiver;
import util.CustomVolleyJsonRequest;

public class Review_rv_adapter extends RecyclerSwipeAdapter<Review_rv_adapter.MyViewHolder> {

    /**
     * Kept by reference, not copied, so removals made after a delete also change the caller's
     * list.
     */
    private List<Review_model> modelList;
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
     */
    private int lastPosition = -1;
    /**
     * Set in onCreateViewHolder, which RecyclerView runs before any bind, so the listeners and
     * setAnimation below can use it.
     */
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, comment, date;
        public RatingBar ratingBar;
        SwipeLayout swipeLayout;
        Button buttonDelete;

        public MyViewHolder(View view) {
            super(view);

            swipeLayout = (SwipeLayout)view.findViewById(R.id.swipe);
            // Added once per holder, not on every bind, so listeners don't pile up on recycled rows.
            swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                }
            });
            buttonDelete = (Button) view.findViewById(R.id.delete);
            title = (TextView) view.findViewById(R.id.tv_review_title);
            comment = (TextView) view.findViewById(R.id.tv_review_detail);
            date = (TextView) view.findViewById(R.id.tv_review_date);
            ratingBar=(RatingBar)view.findViewById(R.id.rb_review);
        }


    }

    public Review_rv_adapter(List<Review_model> modelList) {
        this.modelList = modelList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.review_recycler_item, parent, false);

        context = parent.getContext();

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Review_model model = modelList.get(position);


        // Set on every bind because holders are reused for different rows.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);


// Handling different events when swiping
        holder.swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {
            @Override
            public void onDoubleClick(SwipeLayout layout, boolean surface) {
                Toast.makeText(context, "DoubleClick", Toast.LENGTH_SHORT).show();
            }
        });

        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Open rows are closed and forgotten first, so a recycled view does not reappear
                // already swiped open at another position.
                mItemManger.removeShownLayouts(holder.swipeLayout);
                mItemManger.closeAllItems();


                // When offline the tap only closes the row; nothing is sent and no message is
                // shown.
                if (ConnectivityReceiver.isConnected()) {

                    // The model captured at bind time is used rather than position, so the request
                    // targets this row's review even if positions shift before the tap.
                    String review_id = model.getReview_id();

                    makeDeleteReview(review_id,model);


                }

            }
        });






        holder.title.setText(model.getUser_fullname());
        holder.comment.setText(model.getComment());
        holder.date.setText(model.getOn_date());
        // The rating arrives as a string: Float.parseFloat throws NumberFormatException on text
        // such as "good" and NullPointerException on null, so the model must carry a number such
        // as "4.5".
        holder.ratingBar.setRating(Float.parseFloat(model.getRating()));

        // Lets the swipe library restore this position's open or closed state on the reused
        // holder; getSwipeLayoutResourceId tells it which child is the SwipeLayout.
        mItemManger.bindView(holder.itemView,position);

        setAnimation(holder.itemView,position);
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    private void setAnimation(View viewToAnimate, int position)
    {
        // If the bound view wasn't previously displayed on screen, it's animated

            if (position > lastPosition)
            {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.pop_out);
                viewToAnimate.startAnimation(animation);
                lastPosition = position;
            }

    }



    private void makeDeleteReview(String review_id, final Review_model model) {

        // Tag used to cancel the request
        String tag_json_obj = "json_obj_delete_review_req";

        // Logs go under the review activity's class name, not this adapter's.
        String TAG = Review_activity.class.getSimpleName();

        Map<String, String> params = new HashMap<String, String>();
        params.put("review_id", review_id);


        CustomVolleyJsonRequest jsonObjReq = new CustomVolleyJsonRequest(Request.Method.POST,
                BaseURL.DELETE_REVIEW, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        try {

                            // A true "responce" means "data" holds the message to show; false
                            // means "error" does. A missing key throws JSONException, which is
                            // only printed, and the row stays.
                            if (response.getBoolean("responce")) {

                                String getData = response.getString("data");

                                Toast.makeText(context,""+getData, Toast.LENGTH_SHORT).show();

                                // The row is looked up again: rows above may have been deleted meanwhile.
                                int position = modelList.indexOf(model);
                                modelList.remove(position);
                                notifyItemRemoved(position);
                                // Rows from the removed position on are rebound, so each gets its
                                // new position for the item manager and the animation check.
                                notifyItemRangeChanged(position, modelList.size());

                            } else {
                                String getError = response.getString("error");
                                Toast.makeText(context,""+getError, Toast.LENGTH_SHORT).show();
                            }



                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // On a network failure Volley's message is shown and the row stays in the list.
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);


    }

}
