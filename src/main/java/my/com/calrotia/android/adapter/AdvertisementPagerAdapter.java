/*
 * Feeds the first advertisement slider. Each requested position gets a new
 * AdvertisemetPageFragment carrying that index and the size given to the constructor. The page
 * count is read from the shared static HomeActivity.slider1CompanyIdList, not from size, so the
 * two values can differ.
 */
package my.com.calrotia.android.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import my.com.calrotia.android.activity.HomeActivity;
import my.com.calrotia.android.fragment.AdvertisemetPageFragment;

public class AdvertisementPagerAdapter extends FragmentStatePagerAdapter {

    public int size = 0;

    public AdvertisementPagerAdapter(FragmentManager fm, int size) {
        super(fm);
        this.size = size;
    }

    @Override
    public Fragment getItem(int position) {
        AdvertisemetPageFragment fragment = new AdvertisemetPageFragment();
        Bundle data = new Bundle();
        // Each page gets its own index plus size, under the keys "Position" and "Size".
        data.putInt("Position", position);
        data.putInt("Size", size);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages, and the list is re-read on every call.
        return HomeActivity.slider1CompanyIdList == null ? 0 : HomeActivity.slider1CompanyIdList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are just the position as text, so page 3 is titled "3".
        return position + "";
    }
}
