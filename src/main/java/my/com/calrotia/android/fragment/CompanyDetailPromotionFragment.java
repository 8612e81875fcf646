/*
 * Shows the same company header as the product list above a list driven by PromotionAdapter, which
 * is built around this fragment. setData fills all header content from fields of the hosting
 * CompanyDetailActivity. No request is made here, and the adapter is attached without a notify
 * call. The header's information, product and location sections each replace the activity's
 * content frame with the matching fragment after emptying the back stack.
 */
package my.com.calrotia.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import my.com.calrotia.android.R;
import my.com.calrotia.android.activity.CompanyDetailActivity;
import my.com.calrotia.android.adapter.PromotionAdapter;
import my.com.calrotia.android.data.AsynRestClient;

public class CompanyDetailPromotionFragment extends Fragment
{
    public ListView listView;
    public PromotionAdapter adapter;
    public View rootView;
    public CompanyDetailActivity activity;
    public LinearLayout informationSection;
    public LinearLayout productSection;
    public LinearLayout locationSection;

    public ImageView companyLogoImageView;
    public TextView companyNameTextView;
    public TextView companyDescriptionTextView;
    public TextView promotionTextView;

    /**
     * The inflater given to onCreateView, kept in a public field; it is null until that call.
     */
    public LayoutInflater inflater;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_company_detail_promotion, container, false);
        // The host must be a CompanyDetailActivity, or the cast throws.
        activity = (CompanyDetailActivity) getActivity();

        listView = (ListView) rootView.findViewById(R.id.list_view);
        // The adapter receives this fragment rather than a list of data.
        adapter = new PromotionAdapter(this);

        // Inflated with the list as parent for layout params only; it is attached by addHeaderView
        // below.
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.header_promotion, listView, false);

        informationSection = (LinearLayout) header.findViewById(R.id.information_section);
        informationSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                CompanyDetailInformationFragment fragment = new CompanyDetailInformationFragment();
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                // Empties the whole back stack. The replace is not added to it, so section
                // switches leave no history.
                activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }
        });

        productSection = (LinearLayout) header.findViewById(R.id.product_section);
        productSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The new product list fragment fetches its first page when its view is created.
                CompanyDetailProductListFragment fragment = new CompanyDetailProductListFragment();
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }
        });

        locationSection = (LinearLayout) header.findViewById(R.id.location_section);
        locationSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                CompanyDetailLocationFragment fragment = new CompanyDetailLocationFragment();
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }
        });


        companyLogoImageView = (ImageView) header.findViewById(R.id.company_logo_imageview);
        companyNameTextView = (TextView) header.findViewById(R.id.company_name_textview);
        companyDescriptionTextView = (TextView) header.findViewById(R.id.company_short_description_textview);

        promotionTextView = (TextView) header.findViewById(R.id.promotion_textview);

        // Not selectable, and added before setAdapter, as older platform versions require.
        listView.addHeaderView(header, null, false);

        listView.setAdapter(adapter);

        // Runs after the header views are bound, because it writes into them.
        setData();

        activity.delegate.isConnected(rootView, activity);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        return true;
    }

    /**
     * Fills the header the same way the product list does. The logo comes from companyLogoPath
     * plus cdlogoStr, or the default image is used when that string is empty or loading fails.
     * cdlogoStr must not be null.
     */
    public void setData()
    {
        if(!activity.cdlogoStr.equals(""))
        {
            Glide.with(activity).load(AsynRestClient.companyLogoPath + activity.cdlogoStr).error(R.drawable.default_image).into(companyLogoImageView);
        }
        else
        {
            Glide.with(activity).load(R.drawable.default_image).error(R.drawable.default_image).into(companyLogoImageView);
        }

        companyNameTextView.setText(activity.cdnameStr);
        companyDescriptionTextView.setText(activity.cddescriptionStr);

        // When the activity has no promotion ids, the label is hidden and its animation cleared;
        // otherwise it is shown with the flashing animation.
        if(activity.promotionIdList.size() == 0)
        {
            promotionTextView.setVisibility(View.GONE);
            promotionTextView.clearAnimation();

        }
        else
        {
            promotionTextView.setVisibility(View.VISIBLE);

            promotionTextView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.flashing));
        }
    }
}
