/*
 * Binds one row per spare-part item of CompanySparePartsListActivity, reading parallel lists at
 * the same position. The row count comes from itemNoList, so descriptionList,
 * vehicleBrandNameList, vehicleModelNameList, productBrandNameList and imageNameList need at least
 * that many entries. Rows reuse an ItemViewHolder kept in the view tag, and every call rebinds all
 * four texts and the image so nothing from an earlier position stays visible.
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
import my.com.calrotia.android.activity.CompanySparePartsListActivity;
import my.com.calrotia.android.data.AsynRestClient;

public class CompanySparePartsListAdapter extends BaseAdapter {
    LayoutInflater inflater;
    /**
     * Holds the row's child views so recycled rows avoid repeated findViewById calls.
     */
    public static class ItemViewHolder {
        public ImageView itemImageView;
        public TextView descriptionTextView;
        public TextView vehicleBrandTextView;
        public TextView vehicleModelTextView;
        public TextView productBrandTextView;
    }
    private static final int TYPE_CONTENT = 0;
    private CompanySparePartsListActivity activity;
    public CompanySparePartsListAdapter(CompanySparePartsListActivity activity) {
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
    }
    public int getCount() {
        return activity.itemNoList.size();
    }
    /**
     * Returns the position itself; data is fetched by index from the activity's lists.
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
        // Inflates list_item_company_spare_parts_less only when no recycled row is offered; a
        // recycled row carries its holder in its tag.
        if(v == null) {
            v = inflater.inflate(R.layout.list_item_company_spare_parts_less,parent, false);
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
        // A non-empty image name is loaded from AsynRestClient.productImagePath plus the name,
        // with the default image on error; an empty name loads the default directly, which also
        // clears the image of a recycled row.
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
