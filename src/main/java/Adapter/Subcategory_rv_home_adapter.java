/*
 * Shows a list of Category_sub_data as rows, inflating sp_text_item for each and putting the
 * item's title in its tv_sp view. The list passed in is kept, not copied. getItemCount and
 * onBindViewHolder both read that one list by position, so its size must not change without the
 * adapter being told.
 */
package Adapter;

import Model.Category_sub_data;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrilix.R;

import java.util.List;

/**
 * One row per category, showing its title.
 */
public class Subcategory_rv_home_adapter extends RecyclerView.Adapter<Subcategory_rv_home_adapter.MyViewHolder> {

    private List<Category_sub_data> modelList;

    public Subcategory_rv_home_adapter(List<Category_sub_data> modelList) {
        this.modelList = modelList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params are resolved against it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sp_text_item, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.title.setText(modelList.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return modelList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public MyViewHolder(View view) {
            super(view);
            // Looked up once per holder, so binding a recycled row only sets its text.
            title = view.findViewById(R.id.tv_sp);
        }
    }
}
