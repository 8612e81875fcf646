/*
 * Binds one row per product of ProductGroupListActivity from parallel lists read at the same
 * position. itemNoList sets the row count, so the description, vehicle brand, vehicle model,
 * product brand and image name lists need at least as many entries. A recycled row keeps its
 * ItemViewHolder in the view tag, and each call rebinds all texts and the image so no data from an
 * earlier position stays visible.
 */
package my.com.calrotia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import my.com.calrotia.android.R;
import my.com.calrotia.android.activity.ProductGroupListActivity;
import my.com.calrotia.android.data.AsynRestClient;

public class ProductGroupListAdapter extends BaseAdapter {
    LayoutInflater inflater;
    /**
     * Child views of one row, looked up once at inflation and reused through the view tag.
     */
    public static class ItemViewHolder {
        public ImageView itemImageView;
        public TextView descriptionTextView;
        public TextView vehicleBrandTextView;
        public TextView vehicleModelTextView;
        public TextView productBrandTextView;
    }
    private static final int TYPE_CONTENT = 0;
    private ProductGroupListActivity activity;
    public ProductGroupListAdapter(ProductGroupListActivity activity) {
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
    }
    public int getCount() {
        return activity.itemNoList.size();
    }
    /**
     * The position doubles as the item; data is read by index from the activity.
     */
    public Object getItem(int position) {
        return position;
    }
    public long getItemId(int position) {
        return position;
    }
    public int getViewTypeCount() {
        return 1;
    }
    public int getItemViewType(int position) {
        return TYPE_CONTENT;
    }
    public View getView(final int position, View v, ViewGroup parent) {
        int type = getItemViewType(position);
        ItemViewHolder viewHolder;
        // Inflates list_item_product_group_list_less only when no row is offered for reuse.
        if(v == null) {
            v = inflater.inflate(R.layout.list_item_product_group_list_less,parent, false);
            viewHolder = new ItemViewHolder();
            viewHolder.itemImageView = (ImageView)v.findViewById(R.id.item_imageview);
            viewHolder.descriptionTextView = (TextView)v.findViewById(R.id.description_textview);
            viewHolder.vehicleBrandTextView = (TextView)v.findViewById(R.id.vehicle_brand_textview);
            viewHolder.vehicleModelTextView = (TextView)v.findViewById(R.id.vehicle_model_textview);
            viewHolder.productBrandTextView = (TextView)v.findViewById(R.id.product_brand_textview);
            v.setTag(viewHolder);
        }
        else {
            viewHolder = (ItemViewHolder)v.getTag();
        }
        viewHolder.descriptionTextView.setText(activity.descriptionList.get(position));
        viewHolder.vehicleBrandTextView.setText(activity.vehicleBrandNameList.get(position));
        viewHolder.vehicleModelTextView.setText(activity.vehicleModelNameList.get(position));
        viewHolder.productBrandTextView.setText(activity.productBrandNameList.get(position));
        // An empty image name loads the bundled default, which also overwrites any image from a
        // recycled row. Otherwise the adapter loads productImagePath plus the name, falling back
        // to the default on error.
        if(!activity.imageNameList.get(position).equals(""))
        {
            Glide.with(activity).load(AsynRestClient.productImagePath + activity.imageNameList.get(position)).error(R.drawable.default_image).into(viewHolder.itemImageView);
        }
        else
        {
            Glide.with(activity).load(R.drawable.default_image).error(R.drawable.default_image).into(viewHolder.itemImageView);
        }
        return v;
    }
}
