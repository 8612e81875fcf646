/*
 * Feeds a list view with one row per spare part, reading the row count and each row's text and
 * image name from parallel lists held by the owning activity. getView inflates a row layout only
 * when no recycled view is given, keeps its child views in an ItemViewHolder stored as the view
 * tag, then fills them for the position. The image comes through Glide, either from the server's
 * product image folder or, when the name is empty, from the bundled default drawable.
 */
package my.com.calrotia.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import my.com.calrotia.android.R;
import my.com.calrotia.android.activity.SparePartsListActivity;
import my.com.calrotia.android.data.AsynRestClient;

public class SparePartsListAdapter extends BaseAdapter {

    LayoutInflater inflater;

    private static final int TYPE_CONTENT = 0;

    private SparePartsListActivity activity;

    public SparePartsListAdapter(SparePartsListActivity activity) {
        inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Only itemNoList sets the count, so every other list read in getView must hold at least
        // as many entries or a row throws IndexOutOfBoundsException.
        return activity.itemNoList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, rather than any list entry.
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        getItemViewType(position);
        View v = convertView;
        ItemViewHolder viewHolder;
        // A null convertView means there is nothing to recycle; a recycled view already carries
        // its holder in the tag set below.
        if (v == null) {
            v = inflater.inflate(R.layout.list_item_spare_parts_less, parent, false);
            viewHolder = new ItemViewHolder();
            viewHolder.itemImageView = (ImageView) v.findViewById(R.id.item_imageview);
            viewHolder.descriptionTextView = (TextView) v.findViewById(R.id.description_textview);
            viewHolder.vehicleBrandTextView = (TextView) v.findViewById(R.id.vehicle_brand_textview);
            viewHolder.vehicleModelTextView = (TextView) v.findViewById(R.id.vehicle_model_textview);
            viewHolder.productBrandTextView = (TextView) v.findViewById(R.id.product_brand_textview);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ItemViewHolder) v.getTag();
        }

        viewHolder.descriptionTextView.setText(activity.descriptionList.get(position));
        viewHolder.vehicleBrandTextView.setText(activity.vehicleBrandNameList.get(position));
        viewHolder.vehicleModelTextView.setText(activity.vehicleModelNameList.get(position));
        viewHolder.productBrandTextView.setText(activity.productBrandNameList.get(position));

        // Glide is called in both branches so a recycled row always gets a new request, replacing
        // the image an earlier position loaded into it; a name of "p1.jpg" loads productImagePath
        // followed by "p1.jpg".
        if (!activity.imageNameList.get(position).equals("")) {
            Glide.with(activity)
                    .load(AsynRestClient.productImagePath + activity.imageNameList.get(position))
                    .error(R.drawable.default_image)
                    .into(viewHolder.itemImageView);
        }
        else {
            Glide.with(activity)
                    .load(R.drawable.default_image)
                    .error(R.drawable.default_image)
                    .into(viewHolder.itemImageView);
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
