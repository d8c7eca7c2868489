/*
 * Supplies catalogue items to a grid as image-and-title views, reusing recycled item views through
 * a holder stored in each view's tag.
 */
package Adapter;

import Config.BaseURL;

import Model.Cataloge_model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syrilix.R;

import java.util.List;

public class Our_product_gv_adapter extends BaseAdapter {

    private Context context;
    private List<Cataloge_model> mlistItems;

    LayoutInflater mInflate;

    public Our_product_gv_adapter(Context context, List<Cataloge_model> mlistItems) {
        mInflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.mlistItems = mlistItems;
    }

    @Override
    public int getCount() {
        return mlistItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mlistItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the item id, so ids change whenever the list changes.
        return i;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holdar = null;
        // A new view is inflated and given a holder only when no recycled view is passed in.
        // Otherwise the holder stored in the tag is reused, which skips the findViewById lookups.
        if (view == null) {
            view = mInflate.inflate(R.layout.our_product_grid_item, null);
            holdar = new ViewHolder(view);

            view.setTag(holdar);
        } else {
            holdar = (ViewHolder) view.getTag();
        }

        Cataloge_model model = mlistItems.get(i);


        // The model's image name is appended to the catalogue base URL. The placeholder shows
        // until the image loads, and disk caching keeps it for later binds.
        Glide.with(context)
                .load(BaseURL.IMG_CATALOGE_URL + model.getImage_name())
                .placeholder(R.drawable.pre_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(holdar.image);
        holdar.tv_title.setText(model.getCatalog_title());

        return view;
    }

    class ViewHolder {

        ImageView image;
        TextView tv_title;

        public ViewHolder(View view) {

            image=(ImageView)view.findViewById(R.id.iv_our_product_image);
            tv_title=(TextView)view.findViewById(R.id.tv_our_product_title);
        }
    }
}
