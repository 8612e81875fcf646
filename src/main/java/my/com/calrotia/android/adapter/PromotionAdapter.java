/*
 * Shows promotion images for CompanyDetailPromotionFragment, reading promotionIdList,
 * promotionImageList, promotionClickList and promotionDestinationList on the fragment's activity
 * by row position. The row count comes from promotionIdList. A tap on an image picks its action
 * from promotionClickList: "link to url" opens the destination in a Custom Tab, "link to product"
 * starts ProductDetailActivity with the destination as ProductId, and any other value does
 * nothing.
 */
package my.com.calrotia.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import my.com.calrotia.android.R;
import my.com.calrotia.android.activity.ProductDetailActivity;
import my.com.calrotia.android.fragment.CompanyDetailPromotionFragment;

public class PromotionAdapter extends BaseAdapter {
    LayoutInflater inflater;
    public static class ViewHolder {
        public ImageView itemImage;
    }
    private static final int TYPE_DATA = 0;
    private CompanyDetailPromotionFragment fragment;
    public PromotionAdapter(CompanyDetailPromotionFragment fragment) {
        inflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragment = fragment;
    }
    public int getCount() {
        return fragment.activity.promotionIdList.size();
    }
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
        return TYPE_DATA;
    }
    public View getView(final int position, View v, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder viewHolder;
        // There is only one view type, so every row goes through this branch.
        if(type == TYPE_DATA) {
            if (v == null) {
                v = inflater.inflate(R.layout.list_item_promotion, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.itemImage = (ImageView) v.findViewById(R.id.image_item);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            // The listener is reassigned on each bind so a recycled row uses its current position.
            viewHolder.itemImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The action is lowercased before matching, so "Link To URL" and "link to url"
                    // both open the URL.
                    if((fragment.activity.promotionClickList.get(position).toLowerCase()).equals("link to url")) {
                        // The tab's toolbar takes colorPrimary; the destination string is parsed
                        // as a URI exactly as stored.
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        builder.setToolbarColor(ContextCompat.getColor(fragment.activity, R.color.colorPrimary));
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(fragment.activity, Uri.parse(fragment.activity.promotionDestinationList.get(position)));
                    } else if((fragment.activity.promotionClickList.get(position).toLowerCase()).equals("link to product")) {
                        Intent intent = new Intent(fragment.activity, ProductDetailActivity.class);
                        intent.putExtra("ProductId", fragment.activity.promotionDestinationList.get(position));
                        // Ignore=true travels with the product id; how it is used is up to
                        // ProductDetailActivity.
                        intent.putExtra("Ignore", true);
                        fragment.startActivity(intent);
                    }
                }
            });
            // The image entry is loaded as it stands, with no base path prepended; a failed load
            // shows the default image.
            Glide.with(fragment.getActivity()).load(fragment.activity.promotionImageList.get(position)).error(R.drawable.default_image).into(viewHolder.itemImage);
        }
        return v;
    }
}
