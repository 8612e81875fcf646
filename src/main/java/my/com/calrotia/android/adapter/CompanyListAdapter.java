/*
 * Binds one list row per company from the parallel lists held on CompanyListActivity, all read at
 * the same row position. getCount takes its size from companyIdList, so getView expects
 * companyNameList, companyDescriptionList, areaList, stateList, companyLogoList,
 * companyPromotionList and productAvailableList to hold at least that many entries; a shorter list
 * makes get(position) throw. Rows are recycled through an ItemViewHolder kept in the view's tag.
 * Because of that, getView sets every property it touches on each call instead of relying on what
 * inflation produced.
 */
package my.com.calrotia.android.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import my.com.calrotia.android.R;
import my.com.calrotia.android.activity.CompanyListActivity;
import my.com.calrotia.android.data.AsynRestClient;

public class CompanyListAdapter extends BaseAdapter {
    LayoutInflater inflater;
    /**
     * Caches the child views of one inflated row so a recycled row skips the findViewById lookups;
     * it is attached with setTag and read back with getTag.
     */
    public static class ItemViewHolder {
        public ImageView companyLogoImageView;
        public TextView companyNameTextView;
        public TextView companyShortDescriptionTextView;
        public TextView companyHighlightTextView;
        public TextView promotionTextView;
    }
    private static final int TYPE_CONTENT = 0;
    private CompanyListActivity activity;
    public CompanyListAdapter(CompanyListActivity activity) {
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
    }
    public int getCount() {
        return activity.companyIdList.size();
    }
    /**
     * The item is just the position itself; callers look up company data by that index in the
     * activity's lists.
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
        // A null convertView means there is no row to recycle, so a new one is inflated with
        // attachToRoot false, since the list adds it itself, and its holder is built and tagged.
        if(v == null) {
            v = inflater.inflate(R.layout.list_item_company,parent, false);
            viewHolder = new ItemViewHolder();
            viewHolder.companyLogoImageView = (ImageView)v.findViewById(R.id.company_logo_imageview);
            viewHolder.companyNameTextView = (TextView)v.findViewById(R.id.company_name_textview);
            viewHolder.companyShortDescriptionTextView = (TextView)v.findViewById(R.id.company_short_description_textview);
            viewHolder.companyHighlightTextView = (TextView)v.findViewById(R.id.company_highlight_textview);
            viewHolder.promotionTextView = (TextView)v.findViewById(R.id.promotion_textview);
            v.setTag(viewHolder);
        }
        else {
            viewHolder = (ItemViewHolder)v.getTag();
        }
        viewHolder.companyNameTextView.setText(activity.companyNameList.get(position));
        viewHolder.companyShortDescriptionTextView.setText(activity.companyDescriptionList.get(position));
        // Joins area and state with one space, e.g. area "Ipoh" and state "Perak" give "Ipoh
        // Perak".
        String locationString = activity.areaList.get(position) + " " + activity.stateList.get(position);
        viewHolder.companyHighlightTextView.setText(locationString);
        // An empty logo name falls back to the bundled default image; otherwise the name is
        // appended to AsynRestClient.companyLogoPath, and a failed load also shows the default.
        // Loading the default explicitly in the empty case also replaces any logo left from the
        // recycled row.
        if(!activity.companyLogoList.get(position).equals(""))
        {
            Glide.with(activity).load(AsynRestClient.companyLogoPath + activity.companyLogoList.get(position)).error(R.drawable.default_image).into(viewHolder.companyLogoImageView);
        }
        else
        {
            Glide.with(activity).load(R.drawable.default_image).error(R.drawable.default_image).into(viewHolder.companyLogoImageView);
        }
        // No promotions hides the label and clears its animation, so a recycled row that flashed
        // before stops; otherwise the label is shown and given a freshly loaded flashing
        // animation.
        if(activity.companyPromotionList.get(position).size() == 0)
        {
            viewHolder.promotionTextView.setVisibility(View.GONE);
            viewHolder.promotionTextView.clearAnimation();
        }
        else
        {
            viewHolder.promotionTextView.setVisibility(View.VISIBLE);
            Animation startAnimation = AnimationUtils.loadAnimation(activity, R.anim.flashing);
            viewHolder.promotionTextView.setAnimation(startAnimation);
        }
        // Only the exact string "1" colours the name with colorPrimary; any other value uses
        // black_1. Both branches set a colour because a recycled row may still carry the other
        // one.
        if(activity.productAvailableList.get(position).equals("1"))
        {
            viewHolder.companyNameTextView.setTextColor(ContextCompat.getColor(activity,R.color.colorPrimary));
        }
        else
        {
            viewHolder.companyNameTextView.setTextColor(ContextCompat.getColor(activity,R.color.black_1));
        }
        return v;
    }
}
