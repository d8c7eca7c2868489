/*
 * Binds Message_model messages to swipeable RecyclerView rows showing the sender name, message
 * text, reply text and dates. Swiping a row exposes a delete button. When the device is online, it
 * posts a delete request and, on success, removes that model's row. Tapping the reply icon opens a
 * dialog: a non-empty reply is posted with the session's user_id and, on success, stored in the
 * model with the local time before the row is rebound. The context field is set in
 * onCreateViewHolder and is read by the dialog, the Toasts and the animations, while the base
 * class's item manager tracks which swipe rows are open.
 */
package Adapter;

import Config.BaseURL;

import Fragment.Message_fragment;

import Model.Message_model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.ConnectivityReceiver;
import util.CustomVolleyJsonRequest;
import util.Session_management;

public class Message_rv_adapter extends RecyclerSwipeAdapter<Message_rv_adapter.MyViewHolder> {

    /**
     * The caller's own list. Both network callbacks change it, or its models, in place.
     */
    private List<Message_model> modelList;
    private Context context;
    private int lastPosition = -1;
    /**
     * Created in showAddMsg each time the dialog opens, and read when Send is pressed to get
     * user_id.
     */
    private Session_management sessionManagement;

    public Message_rv_adapter(List<Message_model> modelList) {
        this.modelList = modelList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.message_rv_item, parent, false);
        context=parent.getContext();
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Message_model model = modelList.get(position);

        // LayDown mode keeps the bottom view with the delete button in place while the surface
        // slides off it.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

        holder.swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {
            @Override
            public void onDoubleClick(SwipeLayout layout, boolean surface) {
                Toast.makeText(context, "DoubleClick", Toast.LENGTH_SHORT).show();
            }
        });
        // A new listener is set on every bind so that it captures this bind's model. The delete is
        // then sent by model, not by position.
        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swipe layout is closed and dropped from the item manager before the request,
                // so the row is not left open. When offline, nothing else happens.
                mItemManger.removeShownLayouts(holder.swipeLayout);
                mItemManger.closeAllItems();
                if (ConnectivityReceiver.isConnected()) {
                    String msg_id=model.getMessage_id();
                    makeDeleteMessage(msg_id,model);
                }
            }
        });

        holder.tv_name.setText(model.getUser_fullname());
        holder.tv_msg.setText(model.getMessage());
        holder.tv_replay.setText(model.getReply());
        holder.tv_date.setText(model.getMessage_date());

        // A reply date containing the all-zero timestamp is treated as having no reply date, and
        // the date view is hidden. Any other value is shown as it is.
        if (model.getReply_date().contains("0000-00-00 00:00:00")){
            holder.tv_replay_date.setVisibility(View.GONE);
        }else{
            holder.tv_replay_date.setVisibility(View.VISIBLE);
            holder.tv_replay_date.setText(model.getReply_date());
        }
        // Registers this row with the base adapter's item manager for this position, so it can
        // apply the row's open or closed swipe state.
        mItemManger.bindView(holder.itemView, position);
        setAnimation(holder.itemView, position);

    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    /**
     * A position animates only when it is greater than every position animated before. For
     * example, 0, 1 and 2 animate on first display, but rebinding 1 later does not.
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
     * Holds one row's views. Only the reply icon is wired to onClick here, while the delete button
     * gets its listener in onBindViewHolder.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SwipeLayout swipeLayout;
        Button buttonDelete;

        TextView tv_name, tv_msg, tv_replay,tv_date,tv_replay_date;
        ImageView iv_replay;

        public MyViewHolder(View view) {
            super(view);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
            // Added once per holder, not on every bind, so listeners don't pile up on recycled rows.
            swipeLayout.addSwipeListener(new SimpleSwipeListener() {

                @Override
                public void onOpen(SwipeLayout layout) {
                }
            });
            buttonDelete = (Button) view.findViewById(R.id.delete);
            tv_name = (TextView) view.findViewById(R.id.tv_msg_name);
            tv_msg = (TextView) view.findViewById(R.id.tv_msg_msg);
            tv_replay = (TextView) view.findViewById(R.id.tv_msg_reply);
            iv_replay = (ImageView) view.findViewById(R.id.iv_msg_replay);
            tv_date = (TextView) view.findViewById(R.id.tv_msg_date);
            tv_replay_date = (TextView) view.findViewById(R.id.tv_msg_replay_date);

            iv_replay.setOnClickListener(this);


        }


        @Override
        public void onClick(View v) {
            int id=v.getId();
            // The position is taken at click time and used to read the current business and
            // message ids from the list.
            int pos=getAdapterPosition();
            if (id == R.id.iv_msg_replay) {
                String bus_id=modelList.get(pos).getBusiness_id();
                String msg_id=modelList.get(pos).getMessage_id();
                showAddMsg(bus_id,msg_id,pos);
            }

        }
    }


    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }
    /**
     * Builds the reply dialog from add_message_dialog. Send does nothing when the text is empty or
     * the device is offline, and Cancel only dismisses the dialog.
     */
    private void showAddMsg(final String bus_id, final String msg_id, final int pos) {
        TextView tv_title;
        final EditText et_msg;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent passed to inflate is looked up through the Activity, so the saved context
        // must be an Activity.
        View layout = inflater.inflate(R.layout.add_message_dialog,
                (ViewGroup) ((Activity) context).findViewById(R.id.ll_message_dialog_layout));

        et_msg = (EditText) layout.findViewById(R.id.et_add_msg);
        tv_title = (TextView) layout.findViewById(R.id.tv_add_msg_title);
        tv_title.setText("Your Replay");

        et_msg.setHint("Enter Your Replay...");
        sessionManagement = new Session_management(context);


        builder.setView(layout);
        builder.setPositiveButton("Send Replay", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String msg = et_msg.getText().toString();
                if (!msg.isEmpty()) {
                    HashMap<String, String> user = sessionManagement.getUserDetails();
                    String user_id = user.get("user_id");
                    if (ConnectivityReceiver.isConnected()) {

                        makeAddReplay(user_id,bus_id,msg_id,msg,pos);
                    }

                }
            }
        });

        builder.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface arg0) {
                // The colour is set in the show listener because the dialog's buttons exist only
                // once it is shown.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            }

        });

        dialog.show();
    }

    private void makeAddReplay(final String user_id, String bus_id, String msg_id, final String msg, final int pos) {
        final String tag=Message_fragment.class.getSimpleName();
        // The model is fetched when the request is made, so the success callback updates this
        // message even if the list changes before the response arrives.
        final Message_model model=modelList.get(pos);
        Map<String, String> params = new HashMap<>();
        params.put("user_id", user_id);
        params.put("business_id", bus_id);
        params.put("message_id", msg_id);
        params.put("reply", msg);
        Log.d(tag,params.toString());


        CustomVolleyJsonRequest volleyJsonRequest=new CustomVolleyJsonRequest(Request.Method.POST, BaseURL.ADD_REPLAY, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(tag,response.toString());
                try {
                    Boolean res=response.getBoolean("responce");
                    if (res){
                        String data=response.getString("data");
                        Toast.makeText(context, ""+data, Toast.LENGTH_SHORT).show();
                        // The reply time is the device's local time in the same pattern as the
                        // zero-date check in onBindViewHolder. Since it never matches the all-zero
                        // value, the new reply date is shown.
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String rep_time = df.format(c.getTime());

                        model.setReply(msg);
                        model.setReply_date(rep_time);

                        // The row is looked up again: rows above may have been deleted meanwhile.
                        notifyItemChanged(modelList.indexOf(model));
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
                // A failure only logs and shows Volley's message, and the model keeps its old
                // reply.
                VolleyLog.d(tag, "Error: " + error.getMessage());
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        AppController.getInstance().addToRequestQueue(volleyJsonRequest,"json_obj_add_replay_req");
    }

    /**
     * Deletes a message on the server. The model's row, wherever it is by then, is removed only
     * when the "responce" flag is true. Otherwise the server's "error" text is shown.
     */
    private void makeDeleteMessage(final String msg_id, final Message_model model) {
        // Responses and errors are logged under Message_fragment's simple name.
        final String tag=Message_fragment.class.getSimpleName();
        Map<String,String> params=new HashMap<>();
        params.put("message_id",msg_id);

        CustomVolleyJsonRequest volleyJsonRequest=new CustomVolleyJsonRequest(Request.Method.POST, BaseURL.DELETE_MESSAGE, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(tag,response.toString());
                try {
                    Boolean res=response.getBoolean("responce");
                    if (res){
                        String data=response.getString("data");
                        Toast.makeText(context, ""+data, Toast.LENGTH_SHORT).show();
                        // With four rows and this model at index 1, the list drops to three, and
                        // rows from index 1 onward are rebound.
                        int pos=modelList.indexOf(model);
                        modelList.remove(pos);
                        notifyItemRemoved(pos);
                        notifyItemRangeChanged(pos, modelList.size());
                    }else{
                        String data=response.getString("error");
                        Toast.makeText(context, ""+data, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A missing or mistyped key lands here and is only printed, so the row stays
                    // in the list.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(tag, "Error: " + error.getMessage());
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // The request goes onto the app-wide queue under this tag.
        AppController.getInstance().addToRequestQueue(volleyJsonRequest,"json_obj_delete_review_req");
    }
}
