/*
 * Fills a company detail screen's product list from parallel lists held on
 * CompanyDetailProductListFragment. The row count comes from itemNoList. Each row reads the
 * description, vehicle brand, vehicle model, product brand and image name at the same position, so
 * all of these lists must be at least as long as itemNoList. Images load through Glide, bound to
 * the fragment.
 */
package my.com.calrotia.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import my.com.calrotia.android.R;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.fragment.CompanyDetailProductListFragment;

public class CompanyDetailProductListAdapter extends BaseAdapter {
    private static final int TYPE_CONTENT = 0;
    LayoutInflater inflater;
    private CompanyDetailProductListFragment fragment;

    public CompanyDetailProductListAdapter(CompanyDetailProductListFragment fragment) {
        super();
        // Reads fragment.activity here, so the fragment's activity field must already be set when
        // the adapter is built.
        inflater = (LayoutInflater) fragment.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return fragment.itemNoList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not a product; the product data stays in the fragment's
        // lists.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_CONTENT;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        View v = convertView;
        ItemViewHolder itemViewHolder;
        switch (type) {
            case TYPE_CONTENT:
                // A row layout is inflated only when no recycled view is offered; the holder in
                // the tag caches the five child views for reuse.
                if (v == null) {
                    v = inflater.inflate(R.layout.list_item_company_detail_product_list_spare_parts_less, parent, false);
                    itemViewHolder = new ItemViewHolder();
                    itemViewHolder.itemImageView = (ImageView) v.findViewById(R.id.item_imageview);
                    itemViewHolder.descriptionTextView = (TextView) v.findViewById(R.id.description_textview);
                    itemViewHolder.vehicleBrandTextView = (TextView) v.findViewById(R.id.vehicle_brand_textview);
                    itemViewHolder.vehicleModelTextView = (TextView) v.findViewById(R.id.vehicle_model_textview);
                    itemViewHolder.productBrandTextView = (TextView) v.findViewById(R.id.product_brand_textview);
                    v.setTag(itemViewHolder);
                } else {
                    itemViewHolder = (ItemViewHolder) v.getTag();
                }

                itemViewHolder.descriptionTextView.setText(fragment.descriptionList.get(position));
                itemViewHolder.vehicleBrandTextView.setText(fragment.vehicleBrandNameList.get(position));
                itemViewHolder.vehicleModelTextView.setText(fragment.vehicleModelNameList.get(position));
                itemViewHolder.productBrandTextView.setText(fragment.productBrandNameList.get(position));

                // Logs the full image URL at error level on every bind, built as productImagePath
                // plus the stored file name.
                Log.e("Image", AsynRestClient.productImagePath + fragment.imageNameList.get(position));
                // An empty name loads the default drawable directly. A non-empty one loads
                // productImagePath plus the name, and the same drawable is shown if that load
                // fails. Loading an image in both cases overwrites whatever image a recycled row
                // still shows.
                if (!fragment.imageNameList.get(position).equals("")) {
                    Glide.with(fragment).load(AsynRestClient.productImagePath + fragment.imageNameList.get(position))
                            .error(R.drawable.default_image)
                            .into(itemViewHolder.itemImageView);
                } else {
                    Glide.with(fragment).load(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .into(itemViewHolder.itemImageView);
                }
                break;
        }
        return v;
    }

    public static class ItemViewHolder {

        public ImageView itemImageView;
        public TextView descriptionTextView;
        public TextView vehicleBrandTextView;
        public TextView vehicleModelTextView;
        public TextView productBrandTextView;

    }

}
