/*
 * Displays one product's details by copying each value once from fields of the hosting
 * ProductDetailActivity into its text views when the view is created. Values changed on the
 * activity later are not shown until the view is built again. Tapping the company name opens
 * CompanyDetailActivity for the product's company, passing its id as the CompanyId extra. The
 * options menu is emptied while this fragment is shown.
 */
package my.com.calrotia.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import my.com.calrotia.android.R;
import my.com.calrotia.android.activity.CompanyDetailActivity;
import my.com.calrotia.android.activity.ProductDetailActivity;

public class ProductDetailInformationFragment extends Fragment
{
    public View rootView;
    /**
     * Host activity, cast in onCreateView; it is the source of every displayed value and of the
     * company id.
     */
    public ProductDetailActivity activity;
    /**
     * Kept from onCreateView in a public field; null before that call.
     */
    public LayoutInflater inflater;
    public TextView itemNumberTextView;
    public TextView stockCodeTextView;
    public TextView descriptionTextView;
    public TextView vehicleBrandTextView;
    public TextView vehicleModelTextView;
    public TextView yearTextView;
    public TextView productBrandTextView;
    public TextView productCategoryTextView;
    public TextView oemTextView;
    public TextView engineCodeTextView;
    public TextView odTextView;
    public TextView idTextView;
    public TextView hiTextView;
    public TextView wtTextView;
    public TextView wdTextView;
    public TextView ltTextView;
    public TextView powerTextView;
    public TextView cylinderCapacityTextView;
    public TextView companyNameTextView;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Lets onCreateOptionsMenu run so the menu can be emptied.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_product_detail_information, container, false);
        // Throws ClassCastException unless the host is a ProductDetailActivity.
        activity = (ProductDetailActivity) getActivity();

        itemNumberTextView = (TextView) rootView.findViewById(R.id.item_number_textview);
        stockCodeTextView = (TextView) rootView.findViewById(R.id.stock_code_textview);
        descriptionTextView = (TextView) rootView.findViewById(R.id.description_textview);
        vehicleBrandTextView = (TextView) rootView.findViewById(R.id.vehicle_brand_textview);
        vehicleModelTextView = (TextView) rootView.findViewById(R.id.vehicle_model_textview);
        yearTextView = (TextView) rootView.findViewById(R.id.year_textview);
        productBrandTextView = (TextView) rootView.findViewById(R.id.product_brand_textview);
        productCategoryTextView = (TextView) rootView.findViewById(R.id.product_category_textview);
        oemTextView = (TextView) rootView.findViewById(R.id.oem_textview);
        engineCodeTextView = (TextView) rootView.findViewById(R.id.engine_code_textview);
        odTextView = (TextView) rootView.findViewById(R.id.od_textview);
        idTextView = (TextView) rootView.findViewById(R.id.id_textview);
        hiTextView = (TextView) rootView.findViewById(R.id.hi_textview);
        wtTextView = (TextView) rootView.findViewById(R.id.wt_textview);
        wdTextView = (TextView) rootView.findViewById(R.id.wd_textview);
        ltTextView = (TextView) rootView.findViewById(R.id.lt_textview);
        powerTextView = (TextView) rootView.findViewById(R.id.power_textview);
        cylinderCapacityTextView = (TextView) rootView.findViewById(R.id.cylinder_capacity_textview);
        companyNameTextView = (TextView) rootView.findViewById(R.id.company_name_textview);
        // Reads activity.companyId at tap time, not when the listener is set.
        companyNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CompanyDetailActivity.class);
                intent.putExtra("CompanyId", activity.companyId);

                startActivity(intent);
            }
        });

        // Values are shown exactly as the activity holds them, with no formatting or units added.
        itemNumberTextView.setText(activity.productItemNo);
        stockCodeTextView.setText(activity.productStockCode);
        descriptionTextView.setText(activity.productDescription);
        vehicleBrandTextView.setText(activity.productVehicleBrandName);
        vehicleModelTextView.setText(activity.productVehicleModelName);
        yearTextView.setText(activity.productYear);
        productBrandTextView.setText(activity.productProductBrandName);
        productCategoryTextView.setText(activity.productProductCategoryName);


        oemTextView.setText(activity.productOEM);
        engineCodeTextView.setText(activity.productEngineCode);
        odTextView.setText(activity.productOuterDiameter);
        idTextView.setText(activity.productInnerDiameter);
        hiTextView.setText(activity.productHeight);
        // wtTextView shows productWeight and wdTextView shows productWidth.
        wtTextView.setText(activity.productWeight);
        wdTextView.setText(activity.productWidth);
        ltTextView.setText(activity.productLength);
        powerTextView.setText(activity.productPower);
        cylinderCapacityTextView.setText(activity.productCylinder);
        // The company name is also the tap target set up above.
        companyNameTextView.setText(activity.companyName);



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
        // Removes every item, including any the activity added, so no menu shows while this
        // fragment is visible.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Reports every item as handled.
        return true;
    }
}
