/*
 * Binds one row per part request of RequestPartsListActivity, reading its parallel lists at the
 * row position; requestPartsIdList gives the row count, so the model, brand, name, city, state,
 * datetime and image lists need at least that many entries. Rows reuse an ItemViewHolder stored in
 * the view tag. The icon uses the first image of the request's image list, prefixed with
 * AsynRestClient.requestImagePath, or the default image when the request has none.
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
import my.com.calrotia.android.activity.RequestPartsListActivity;
import my.com.calrotia.android.data.AsynRestClient;

public class RequestPartsListAdapter extends BaseAdapter {
    LayoutInflater inflater;
    /**
     * Six child views of a row, found once at inflation and reused through the view tag.
     */
    public static class ItemViewHolder {
        public ImageView itemIconImageView;
        public TextView itemNameTextView;
        public TextView itemModelTextView;
        public TextView itemPartsTextView;
        public TextView locationTextView;
        public TextView datetimeTextView;
    }
    private static final int TYPE_CONTENT = 0;
    private RequestPartsListActivity activity;
    public RequestPartsListAdapter(RequestPartsListActivity activity) {
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
    }
    public int getCount() {
        return activity.requestPartsIdList.size();
    }
    /**
     * The position is returned as the item; data is read by index from the activity's lists.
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
        // Inflate only when no row is offered for reuse.
        if(v == null) {
            v = inflater.inflate(R.layout.list_item_request_parts_list,parent, false);
            viewHolder = new ItemViewHolder();
            viewHolder.itemIconImageView = (ImageView)v.findViewById(R.id.item_icon_imageview);
            viewHolder.itemNameTextView = (TextView)v.findViewById(R.id.item_name_textview);
            viewHolder.itemModelTextView = (TextView)v.findViewById(R.id.model_textview);
            viewHolder.itemPartsTextView = (TextView)v.findViewById(R.id.parts_textview);
            viewHolder.locationTextView = (TextView)v.findViewById(R.id.location_textview);
            viewHolder.datetimeTextView = (TextView)v.findViewById(R.id.datetime_textview);
            v.setTag(viewHolder);
        }
        else {
            viewHolder = (ItemViewHolder)v.getTag();
        }
        // The views are filled across fields: the name view shows the model, the model view shows
        // the brand and the parts view shows the part name.
        viewHolder.itemNameTextView.setText(activity.requestPartsModelList.get(position));
        viewHolder.itemModelTextView.setText(activity.requestPartsBrandList.get(position));
        viewHolder.itemPartsTextView.setText(activity.requestPartsNameList.get(position));
        String locationString;
        // City and state are joined with one space, e.g. "Ipoh" and "Perak" give "Ipoh Perak".
        locationString = activity.requestPartsCityList.get(position) + " " + activity.requestPartsStateList.get(position);
        viewHolder.locationTextView.setText(locationString);
        // The datetime string is shown as received, with no formatting.
        viewHolder.datetimeTextView.setText(activity.requestPartsDatetimeList.get(position));

        // Each entry of requestPartsImageArrayList is itself a list, and only index 0 is used for
        // the icon, e.g. a request with three image names shows the first. An empty list loads the
        // default image, so a recycled row loses its previous icon.
        if(activity.requestPartsImageArrayList.get(position).size() > 0) {
            Glide.with(activity).load(AsynRestClient.requestImagePath + activity.requestPartsImageArrayList.get(position).get(0)).error(R.drawable.default_image).into(viewHolder.itemIconImageView);
        }
        else {
            Glide.with(activity).load(R.drawable.default_image).error(R.drawable.default_image).into(viewHolder.itemIconImageView);
        }
        return v;
    }
}
