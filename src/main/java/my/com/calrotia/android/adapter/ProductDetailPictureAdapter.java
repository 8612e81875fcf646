/*
 * Supplies one ProductPictureFragment per image name in imageNameList, reached through the
 * activity of the owning ProductDetailInPictureFragment. Each page gets its position, its own
 * image name and the whole list as an array in its arguments bundle, so the page fragment can be
 * rebuilt from its arguments alone. The page count is the list's size.
 */
package my.com.calrotia.android.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import my.com.calrotia.android.fragment.ProductDetailInPictureFragment;
import my.com.calrotia.android.fragment.ProductPictureFragment;

public class ProductDetailPictureAdapter extends FragmentStatePagerAdapter {
    public ProductDetailInPictureFragment baseFragment;
    public ProductDetailPictureAdapter(ProductDetailInPictureFragment baseFragment, FragmentManager fm) {
        super(fm);
        this.baseFragment = baseFragment;
    }

    @Override
    public Fragment getItem(int position) {

        ProductPictureFragment fragment = new ProductPictureFragment();
        Bundle args = new Bundle();
        args.putInt("Position", position);
        args.putString("ImageUrl", baseFragment.activity.imageNameList.get(position));
        // toArray with a presized array copies the current names into a String[]; a page's
        // arguments keep that snapshot even if the list changes later.
        args.putStringArray("ImageUrlList", baseFragment.activity.imageNameList.toArray(new String[baseFragment.activity.imageNameList.size()]));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getCount() {
        Log.e("Pager","Total:" + baseFragment.activity.imageNameList.size());
        return baseFragment.activity.imageNameList.size();
    }
}
