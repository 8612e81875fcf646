package my.com.calrotia.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import my.com.calrotia.android.R;
import my.com.calrotia.android.activity.ProductDetailActivity;
import my.com.calrotia.android.adapter.ProductDetailPictureAdapter;

/**
 * Pictures tab of ProductDetailActivity. It pages through the activity's imageNameList, which
 * already holds full image paths, one ProductPictureFragment per image. Like the information tab
 * it makes no request of its own; the tab bar itself belongs to the activity.
 */
public class ProductDetailInPictureFragment extends Fragment
{
    public View rootView;
    /**
     * Read by ProductDetailPictureAdapter for the image list, so it is set before the adapter is
     * created.
     */
    public ProductDetailActivity activity;
    public ViewPager pager;
    public ProductDetailPictureAdapter pagerAdapter;
    public PageIndicator mIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_product_detail_in_picture, container, false);
        // Assumes the host is ProductDetailActivity; any other host throws ClassCastException.
        activity = (ProductDetailActivity) getActivity();

        // The pages are nested fragments, so they go through the child fragment manager and are
        // removed together with this tab when the activity swaps content_frame.
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        pagerAdapter = new ProductDetailPictureAdapter(this, getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(3);

        mIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        mIndicator.setViewPager(pager);

        activity.delegate.isConnected(rootView, activity);

        return rootView;
    }
}
