/*
 * Pages through the image names in RequestPartsDetailActivity.rpImageArray, creating one
 * RequestPartImagePageFragment per index. Each page receives its position and the whole array in
 * its arguments. The page count is the array's length, so the array must be set before the pager
 * asks for a count.
 */
package my.com.calrotia.android.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import my.com.calrotia.android.activity.RequestPartsDetailActivity;
import my.com.calrotia.android.fragment.RequestPartImagePageFragment;

public class RequestPartImagePagerAdapter extends FragmentStatePagerAdapter {
    private RequestPartsDetailActivity activity;

    public RequestPartImagePagerAdapter(FragmentManager fm, RequestPartsDetailActivity activity) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int pos) {

        RequestPartImagePageFragment fragment = new RequestPartImagePageFragment();
        Bundle args = new Bundle();
        args.putInt("Position", pos);
        args.putStringArray("ImageUrlArray", activity.rpImageArray);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getCount() {
        return activity.rpImageArray.length;
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        // The title is just the index as text, e.g. page 2 gives "2".
        return "" + pos;
    }
}
