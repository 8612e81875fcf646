/*
 * Fills the home screen's featured-company grid from parallel lists held on HomeActivity. The cell
 * count comes from featureIdList. Each cell reads the name, promotion flag, logo file name and
 * product-available flag at the same position. A cell shows a flashing promotion label unless the
 * promotion value is "0", and colours the name by whether products are available.
 */
package my.com.calrotia.android.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import my.com.calrotia.android.R;
import my.com.calrotia.android.activity.HomeActivity;
import my.com.calrotia.android.data.AsynRestClient;

public class CompanyGridAdapter extends BaseAdapter {
    private static final int TYPE_CONTENT = 0;
    LayoutInflater inflater;
    private HomeActivity activity;

    /**
     * The activity serves as the data source and as the context for inflation, Glide, animations
     * and colours.
     */
    public CompanyGridAdapter(HomeActivity activity) {
        super();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.featureIdList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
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
                // Inflates only when the grid offers no recycled view; the holder in the tag keeps
                // the logo, name and promotion views.
                if (v == null) {
                    v = inflater.inflate(R.layout.grid_item_home_company, parent, false);
                    itemViewHolder = new ItemViewHolder();
                    itemViewHolder.companyLogoImageView = (ImageView) v.findViewById(R.id.company_logo_imageview);
                    itemViewHolder.companyNameTextView = (TextView) v.findViewById(R.id.company_name_textview);
                    itemViewHolder.promotionTextView = (TextView) v.findViewById(R.id.promotion_textview);
                    v.setTag(itemViewHolder);
                } else {
                    itemViewHolder = (ItemViewHolder) v.getTag();
                }

                itemViewHolder.companyNameTextView.setText(activity.featureCompanyNameList.get(position));
                // Any exception here is swallowed. If the promotion list has no usable entry for
                // this position, the label keeps whatever visibility and animation the recycled
                // cell had.
                try {
                    if (activity.featureNoPromoList.get(position).equals("0")) {
                        // Not visible promotion textview
                        itemViewHolder.promotionTextView.setVisibility(View.GONE);
                        // A recycled cell may still carry the flashing animation from an earlier
                        // promoted company, so the animation is cleared when the label is hidden.
                        itemViewHolder.promotionTextView.clearAnimation();
                    } else {
                        // Visible promotion textview
                        itemViewHolder.promotionTextView.setVisibility(View.VISIBLE);
                        // A fresh animation is loaded from R.anim.flashing each time a promoted
                        // cell is bound.
                        itemViewHolder.promotionTextView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.flashing));
                    }
                } catch (Exception e) {
                }

                // An empty file name loads the default drawable; otherwise featurePath plus the
                // name is loaded, with the same drawable as the error image.
                if (!activity.featureImageList.get(position).equals("")) {
                    Glide.with(activity).load(AsynRestClient.featurePath + activity.featureImageList.get(position))
                            .error(R.drawable.default_image)
                            .into(itemViewHolder.companyLogoImageView);
                } else {
                    Glide.with(activity).load(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .into(itemViewHolder.companyLogoImageView);
                }

                // Only the value "1" gives the name colorPrimary; anything else, including an
                // empty string, gives black_1.
                if (activity.featureProductAvailableList.get(position).equals("1")) {
                    itemViewHolder.companyNameTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                } else {
                    itemViewHolder.companyNameTextView.setTextColor(ContextCompat.getColor(activity, R.color.black_1));
                }
                break;
        }
        return v;
    }

    public static class ItemViewHolder {
        public ImageView companyLogoImageView;
        public TextView companyNameTextView;
        public TextView promotionTextView;
    }
}
