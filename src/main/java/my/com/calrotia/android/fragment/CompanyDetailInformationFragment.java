/*
 * Fills the information tab of CompanyDetailActivity from public fields on that activity: the cd*
 * strings and lists and promotionIdList. The activity must therefore have loaded the company
 * before this view is created. onCreateView binds each view and wires the click handlers. The
 * product section, location section and promotion link each clear the back stack and swap
 * content_frame to another tab fragment. The call and SMS views act on the company phone number.
 * setData then writes the fields into the views and shows five read-only tag groups. setData can
 * be called again later, because the fragment keeps the inflater and the views in fields.
 */
package my.com.calrotia.android.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import my.com.calrotia.android.R;
import my.com.calrotia.android.activity.CompanyDetailActivity;
import my.com.calrotia.android.adapter.ContactAdapter;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.data.ExpandableHeightListView;

public class CompanyDetailInformationFragment extends Fragment {

    public View rootView;
    /**
     * Kept so that the tag adapters' getView can inflate tag items when the flow layouts ask for
     * them, after onCreateView has returned.
     */
    public LayoutInflater inflater;
    public CompanyDetailActivity activity;
    public LinearLayout informationSection, productSection, locationSection;
    public ImageView companyLogoImageView;
    public TextView companyNameTextView, companyDescriptionTextView, promotionTextView,
            addressTextView, telTextView, emailTextView, websiteTextView, callTextView, smsTextView;
    public TagFlowLayout businessTypeFlowLayout, sparePartsTypeFlowLayout, vehicleBrandFlowLayout,
            mainProductFlowLayout, productBrandFlowLayout;
    public TagAdapter<String> businessTypeTagAdapter, sparePartsTypeTagAdapter,
            vehicleBrandTagAdapter, mainProductTagAdapter, productBrandTagAdapter;
    public ExpandableHeightListView listView;
    public ContactAdapter contactAdapter;
    public ScrollView scrollView;
    /**
     * Request code passed with the CALL_PHONE permission request made by the call button.
     */
    public final int REQUEST_CODE_CALL_PHONE_PERMISSIONS = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag onCreateOptionsMenu is never called, and the menu would not be cleared
        // for this tab.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.inflater = inflater;

        rootView = inflater.inflate(R.layout.fragment_company_detail_information, container, false);

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);

        // This cast requires the host to be CompanyDetailActivity; any other host throws
        // ClassCastException here.
        activity = (CompanyDetailActivity) getActivity();

        informationSection = (LinearLayout) rootView.findViewById(R.id.information_section);
        // The information section is this tab itself, so the click does nothing.
        informationSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        productSection = (LinearLayout) rootView.findViewById(R.id.product_section);
        productSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new CompanyDetailProductListFragment();
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                // Passing null with POP_BACK_STACK_INCLUSIVE pops every back-stack entry. Because
                // the replace below is not added to the back stack, Back does not return to this
                // tab.
                activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }
        });
        locationSection = (LinearLayout) rootView.findViewById(R.id.location_section);
        locationSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new CompanyDetailLocationFragment();
                // Same tab swap as the product section, but to the location fragment.
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }
        });
        companyLogoImageView = (ImageView) rootView.findViewById(R.id.company_logo_imageview);
        companyNameTextView = (TextView) rootView.findViewById(R.id.company_name_textview);
        companyDescriptionTextView = (TextView) rootView.findViewById(R.id.company_short_description_textview);
        promotionTextView = (TextView) rootView.findViewById(R.id.promotion_textview);
        promotionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new CompanyDetailPromotionFragment();
                // Same tab swap again, opening the promotion fragment from the flashing promotion
                // link.
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }
        });
        addressTextView = (TextView) rootView.findViewById(R.id.address_textview);
        telTextView = (TextView) rootView.findViewById(R.id.tel_textview);
        emailTextView = (TextView) rootView.findViewById(R.id.email_textview);
        websiteTextView = (TextView) rootView.findViewById(R.id.website_textview);
        callTextView = (TextView) rootView.findViewById(R.id.call_textview);
        callTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the permission is missing, the handler only requests it and returns, so the
                // user must tap again after granting it before a call is placed.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE_CALL_PHONE_PERMISSIONS);
                } else {
                    // ACTION_CALL dials immediately without showing the dialer; an empty number
                    // does nothing.
                    if (!activity.cdphoneStr.equals("")) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + activity.cdphoneStr));
                        activity.startActivity(intent);
                    }
                }
            }
        });
        smsTextView = (TextView) rootView.findViewById(R.id.sms_textview);
        smsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a messaging app with the number filled in. There is no empty check here,
                // because setData hides this view when the number is empty.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", activity.cdphoneStr, null)));
            }
        });

        businessTypeFlowLayout = (TagFlowLayout) rootView.findViewById(R.id.business_type_flowlayout);
        sparePartsTypeFlowLayout = (TagFlowLayout) rootView.findViewById(R.id.spare_parts_type_flowlayout);
        vehicleBrandFlowLayout = (TagFlowLayout) rootView.findViewById(R.id.vehicle_brand_flowlayout);
        mainProductFlowLayout = (TagFlowLayout) rootView.findViewById(R.id.main_product_flowlayout);
        productBrandFlowLayout = (TagFlowLayout) rootView.findViewById(R.id.product_brand_flowlayout);

        listView = (ExpandableHeightListView) rootView.findViewById(R.id.list_view);
        // The adapter receives this fragment rather than a Context.
        contactAdapter = new ContactAdapter(this);
        listView.setAdapter(contactAdapter);

        // Must run after every findViewById above, since setData writes into those fields.
        setData();
        activity.delegate.isConnected(rootView, activity);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the activity or by other fragments, so this tab shows an empty
        // menu.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true marks every selected item as handled and stops further dispatch.
        return true;
    }

    public void setData() {

        // Any exception from the logo step is caught and ignored, e.g. a NullPointerException from
        // a null cdlogoStr, so the text fields below are still filled.
        try {
            if(!activity.cdlogoStr.equals("")) {
                Glide.with(activity).load(AsynRestClient.companyLogoPath + activity.cdlogoStr)
                        .error(R.drawable.default_image).into(companyLogoImageView);
            } else {
                // With no logo name, the default drawable is loaded through Glide rather than set
                // directly.
                Glide.with(activity).load(R.drawable.default_image)
                        .error(R.drawable.default_image).into(companyLogoImageView);
            }
        } catch (Exception e) {

        }
        companyNameTextView.setText(activity.cdnameStr);
        companyDescriptionTextView.setText(activity.cddescriptionStr);
        // The three address parts are joined with no separator, e.g. "1 Jalan", "Taman", "KL"
        // becomes "1 JalanTamanKL".
        addressTextView.setText(activity.cdaddr1Str + activity.cdaddr2Str + activity.cdaddr3Str);
        telTextView.setText(activity.cdphoneStr);
        emailTextView.setText(activity.cdemailStr);
        websiteTextView.setText(activity.cdurlStr);

        // Visibility here must match the click handlers: with an empty number, both call and SMS
        // are hidden.
        if (activity.cdphoneStr.equals("")) {
            callTextView.setVisibility(View.GONE);
            smsTextView.setVisibility(View.GONE);
        } else {
            callTextView.setVisibility(View.VISIBLE);
            smsTextView.setVisibility(View.VISIBLE);
        }

        // Each tag group follows the same steps. The name list is copied to an array for the
        // adapter, and getView inflates one tag_flow_item per name. Every index is marked selected
        // so all tags draw in their selected style. The layout is disabled so the tags cannot be
        // toggled.
        businessTypeTagAdapter = new TagAdapter<String>(activity.cdbusinessTypeNameList.toArray(new String[activity.cdbusinessTypeNameList.size()])) {

            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = (TextView) inflater.inflate(R.layout.tag_flow_item, businessTypeFlowLayout, false);
                tv.setText(s);
                return tv;
            }
        };
        businessTypeFlowLayout.setAdapter(businessTypeTagAdapter);
        // The array holds every index, e.g. 3 names give {0, 1, 2}; an empty list gives an empty
        // array and no tags.
        int[] businessTypeIndexArray = new int[activity.cdbusinessTypeNameList.size()];
        for(int i=0; i<activity.cdbusinessTypeNameList.size(); i++) {
            businessTypeIndexArray[i] = i;
        }
        businessTypeTagAdapter.setSelectedList(businessTypeIndexArray);
        businessTypeFlowLayout.setEnabled(false);

        // The same read-only tag steps are used for spare parts types.
        sparePartsTypeTagAdapter = new TagAdapter<String>(activity.cdsparepartsTypeNameList.toArray(new String[activity.cdsparepartsTypeNameList.size()])) {

            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = (TextView) inflater.inflate(R.layout.tag_flow_item, sparePartsTypeFlowLayout, false);
                tv.setText(s);
                return tv;
            }
        };
        sparePartsTypeFlowLayout.setAdapter(sparePartsTypeTagAdapter);
        int[] sparepartsTypeIndexArray = new int[activity.cdsparepartsTypeNameList.size()];
        for(int i=0; i<activity.cdsparepartsTypeNameList.size(); i++) {
            sparepartsTypeIndexArray[i] = i;
        }
        sparePartsTypeTagAdapter.setSelectedList(sparepartsTypeIndexArray);
        sparePartsTypeFlowLayout.setEnabled(false);

        // The same read-only tag steps are used for vehicle brands.
        vehicleBrandTagAdapter = new TagAdapter<String>(activity.cdvehicleBrandNameList.toArray(new String[activity.cdvehicleBrandNameList.size()])) {

            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = (TextView) inflater.inflate(R.layout.tag_flow_item, vehicleBrandFlowLayout, false);
                tv.setText(s);
                return tv;
            }
        };
        vehicleBrandFlowLayout.setAdapter(vehicleBrandTagAdapter);
        int[] vehicleBrandIndexArray = new int[activity.cdvehicleBrandNameList.size()];
        for(int i=0; i<activity.cdvehicleBrandNameList.size(); i++) {
            vehicleBrandIndexArray[i] = i;
        }
        vehicleBrandTagAdapter.setSelectedList(vehicleBrandIndexArray);
        vehicleBrandFlowLayout.setEnabled(false);

        // The same read-only tag steps are used for main products.
        mainProductTagAdapter = new TagAdapter<String>(activity.cdmainProductNameList.toArray(new String[activity.cdmainProductNameList.size()])) {

            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = (TextView) inflater.inflate(R.layout.tag_flow_item, mainProductFlowLayout, false);
                tv.setText(s);
                return tv;
            }
        };
        mainProductFlowLayout.setAdapter(mainProductTagAdapter);
        int[] mainProductIndexArray = new int[activity.cdmainProductNameList.size()];
        for(int i=0; i<activity.cdmainProductNameList.size(); i++) {
            mainProductIndexArray[i] = i;
        }
        mainProductTagAdapter.setSelectedList(mainProductIndexArray);
        mainProductFlowLayout.setEnabled(false);

        // The same read-only tag steps are used for product brands.
        productBrandTagAdapter = new TagAdapter<String>(activity.cdproductBrandNameList.toArray(new String[activity.cdproductBrandNameList.size()])) {

            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = (TextView) inflater.inflate(R.layout.tag_flow_item, productBrandFlowLayout, false);
                tv.setText(s);
                return tv;
            }
        };
        productBrandFlowLayout.setAdapter(productBrandTagAdapter);
        int[] productBrandIndexArray = new int[activity.cdproductBrandNameList.size()];
        for(int i=0; i<activity.cdproductBrandNameList.size(); i++) {
            productBrandIndexArray[i] = i;
        }
        productBrandTagAdapter.setSelectedList(productBrandIndexArray);
        productBrandFlowLayout.setEnabled(false);

        // The promotion link is shown only when the company has at least one promotion. When it is
        // hidden, any running flash animation is removed.
        if(activity.promotionIdList.size() == 0) {
            promotionTextView.setVisibility(View.GONE);
            promotionTextView.clearAnimation();
        } else {
            promotionTextView.setVisibility(View.VISIBLE);
            // setAnimation attaches the flashing animation to run when the view is next drawn.
            promotionTextView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.flashing));
        }
    }
}
