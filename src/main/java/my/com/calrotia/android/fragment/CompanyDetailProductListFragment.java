/*
 * Shows one company's header (logo, name, short description and a flashing promotion label) above
 * a list of its products, which are loaded page by page through AsynRestClient.searchSpareParts.
 * Each page's products are appended field by field to the parallel public lists, and the adapter
 * built around this fragment is notified after each page. The first request goes out from
 * onCreateView with recordPage 1. Later pages are requested when scrolling stops at the bottom,
 * unless the loading flag is set or recordPage has become -1 after an empty page. The three header
 * sections swap the activity's content frame to the information, product or location fragment
 * after emptying the back stack, and all company data comes from fields of the hosting
 * CompanyDetailActivity.
 */
package my.com.calrotia.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import my.com.calrotia.android.R;
import my.com.calrotia.android.activity.CompanyDetailActivity;
import my.com.calrotia.android.activity.ProductDetailActivity;
import my.com.calrotia.android.adapter.CompanyDetailProductListAdapter;
import my.com.calrotia.android.data.AppDelegate;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.data.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyDetailProductListFragment extends Fragment
{
    public ListView listView;
    public CompanyDetailProductListAdapter adapter;
    public View rootView;
    /**
     * Host activity, cast in onCreateView; it supplies the company fields, promotion ids, company
     * id and delegate used throughout.
     */
    public CompanyDetailActivity activity;
    public LinearLayout informationSection;
    public LinearLayout productSection;
    public LinearLayout locationSection;

    public ImageView companyLogoImageView;
    public TextView companyNameTextView;
    public TextView companyDescriptionTextView;

    public TextView promotionTextView;

    /**
     * Parallel lists filled by each successful page, where the same index in every list belongs to
     * one product. Entries are only appended, never cleared, so pages pile up in request order.
     */
    public ArrayList<String> idList = new ArrayList<String>();
    public ArrayList<String> descriptionList = new ArrayList<String>();
    public ArrayList<String> companyIdList = new ArrayList<String>();
    public ArrayList<String> itemNoList = new ArrayList<String>();
    public ArrayList<String> stockCodeList = new ArrayList<String>();
    public ArrayList<String> itemYearList = new ArrayList<String>();
    public ArrayList<String> vehicleBrandIdList = new ArrayList<String>();
    public ArrayList<String> vehicleBrandNameList = new ArrayList<String>();
    public ArrayList<String> vehicleModelIdList = new ArrayList<String>();
    public ArrayList<String> vehicleModelNameList = new ArrayList<String>();
    public ArrayList<String> productBrandIdList = new ArrayList<String>();
    public ArrayList<String> productBrandNameList = new ArrayList<String>();
    public ArrayList<String> oemList = new ArrayList<String>();
    public ArrayList<String> engineCodeList = new ArrayList<String>();
    public ArrayList<String> outerDiameterList = new ArrayList<String>();
    public ArrayList<String> innerDiameterList = new ArrayList<String>();
    public ArrayList<String> heightList = new ArrayList<String>();
    public ArrayList<String> widthList = new ArrayList<String>();
    public ArrayList<String> lengthList = new ArrayList<String>();
    public ArrayList<String> powerList = new ArrayList<String>();
    public ArrayList<String> cylinderList = new ArrayList<String>();
    public ArrayList<String> imageNameList = new ArrayList<String>();

    /**
     * Page number sent with the next request. It starts at 1, is raised before each
     * scroll-triggered load, is lowered again when a request fails or cannot be sent, and is set
     * to -1 once a page comes back empty.
     */
    public int recordPage = 1;
    /**
     * Number of products asked for per page.
     */
    public int recordLimit = 10;
    /** Whether a page request is on its way; the bottom of the list asks for no other meanwhile. */
    private boolean loading;

    /**
     * Enables the options-menu callbacks, so onCreateOptionsMenu can empty the menu while this
     * fragment is shown.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_company_detail_product_list, container, false);
        // Throws ClassCastException if the host is any other activity; every later step reads
        // CompanyDetailActivity fields.
        activity = (CompanyDetailActivity) getActivity();

        listView = (ListView) rootView.findViewById(R.id.list_view);
        adapter = new CompanyDetailProductListAdapter(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position is offset by the list header
                Intent intent = new Intent(activity, ProductDetailActivity.class);
                // With one header at position 0, tapping the first product gives position 1 and
                // reads idList index 0. The header itself cannot be tapped because it was added as
                // not selectable.
                intent.putExtra("ProductId", idList.get(position - 1));
                intent.putExtra("Ignore", false);
                startActivity(intent);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState)
            {
                // The bottom check runs only once scrolling stops, not on every scroll frame.
                if (scrollState == SCROLL_STATE_IDLE)
                {
                    // Headers and footers are taken off the last visible position before comparing
                    // it with the adapter's last index. For example, with one header, no footer
                    // and getCount() of 10, a last visible position of 10 gives 10 - 1 - 0 = 9,
                    // which meets 9 and counts as the bottom.
                    if((listView.getLastVisiblePosition() - listView.getHeaderViewsCount() - listView.getFooterViewsCount()) >= (adapter.getCount() - 1))
                    {
                        Log.e("Reach bottom","reached");

                        // Load the next page unless the last page has been reached or a page is
                        // still loading
                        if(recordPage != -1 && !loading)
                        {
                            // The page is raised before the call so that the request asks for the
                            // next page; the failure and no-network paths lower it back.
                            recordPage = recordPage + 1;
                            searchSpareParts();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });

        // The list is passed as parent only so the header gets list layout params; it is not
        // attached until addHeaderView below.
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.header_product, listView, false);

        informationSection = (LinearLayout) header.findViewById(R.id.information_section);
        informationSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                CompanyDetailInformationFragment fragment = new CompanyDetailInformationFragment();
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                // Pops every back-stack entry. The replace itself is not added to the back stack,
                // so switching sections never builds history.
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
                // A fresh instance starts again at recordPage 1 with empty lists and loads its
                // first page in its own onCreateView.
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

        // The header is added as not selectable, and before setAdapter, which older platform
        // versions require for header views.
        listView.addHeaderView(header, null, false);

        listView.setAdapter(adapter);

        // The header views must be bound above, because setData writes into them.
        setData();

        adapter.notifyDataSetChanged();

        // First request, for page 1; later pages come only from the scroll listener.
        searchSpareParts();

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
     * Fills the header from the activity. The logo URL is companyLogoPath followed by cdlogoStr,
     * and the default image is used when cdlogoStr is empty or loading fails. cdlogoStr must not
     * be null, because equals is called on it.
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

        // The label shows and flashes only when the activity holds at least one promotion id.
        if(activity.promotionIdList.size() == 0)
        {
            promotionTextView.setVisibility(View.GONE);
            // Stops any flashing set on an earlier call.
            promotionTextView.clearAnimation();

        }
        else
        {
            promotionTextView.setVisibility(View.VISIBLE);

            promotionTextView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.flashing));
        }
    }

    /**
     * Requests page recordPage of the activity's company with recordLimit items and appends the
     * result. Without a network connection nothing is sent: the page number is lowered and a
     * snackbar is shown, which undoes a scroll-triggered increment.
     */
    private void searchSpareParts()
    {
        if(Utility.isNetworkConnected(activity))
        {
            // A token that was never stored is sent as an empty string.
            SharedPreferences settings = activity.getSharedPreferences(AppDelegate.SharedPreferencesTag, Context.MODE_PRIVATE);
            String token = settings.getString(getResources().getString(R.string.param_token),"");

            // Set before sending. onFinish clears it after either success or failure, which lets
            // the scroll listener load again.
            loading = true;
            // Only the token, company id, page and limit carry values; the eight string arguments
            // between them are sent empty.
            AsynRestClient.searchSpareParts(token, activity.companyId, "", "", "", "", "", "", "", "", recordPage, recordLimit, new AsyncHttpResponseHandler() {
                @Override
                public void onStart()
                {

                }

                @Override
                public void onFinish()
                {
                    loading = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    // Decoded with the platform default charset.
                    String response = new String(responseBody);
                    // Every null value becomes "", but not the letters null inside other text.
                    // JSON nulls therefore read back as empty strings rather than the text
                    // "null".
                    response = response.replaceAll(Utility.JSON_NULL, "\"\"");
                    Log.e("Response", response);
                    try
                    {
                        // The body must be an object holding a products array. A missing key in
                        // the body or in any product throws JSONException, which is handled below.
                        JSONObject jObject = new JSONObject(response);
                        JSONArray data = jObject.getJSONArray("products");

                        // Each product must have all 22 keys read here, one per list, so that the
                        // lists grow together.
                        for (int i = 0; i < data.length(); i++)
                        {
                            JSONObject dataObject = (JSONObject) data.get(i);
                            idList.add(dataObject.getString("id"));
                            descriptionList.add(dataObject.getString("description"));
                            companyIdList.add(dataObject.getString("company_id"));
                            itemNoList.add(dataObject.getString("item_number"));
                            stockCodeList.add(dataObject.getString("stock_code"));
                            itemYearList.add(dataObject.getString("item_year"));
                            vehicleBrandIdList.add(dataObject.getString("vehicle_brand_id"));
                            vehicleBrandNameList.add(dataObject.getString("vehicle_brand"));
                            vehicleModelIdList.add(dataObject.getString("vehicle_model_id"));
                            vehicleModelNameList.add(dataObject.getString("vehicle_model"));
                            productBrandIdList.add(dataObject.getString("product_brand_id"));
                            productBrandNameList.add(dataObject.getString("product_brand"));
                            oemList.add(dataObject.getString("item_oem"));
                            engineCodeList.add(dataObject.getString("engine_code"));
                            outerDiameterList.add(dataObject.getString("outer_diameter"));
                            innerDiameterList.add(dataObject.getString("inner_diameter"));
                            heightList.add(dataObject.getString("height"));
                            widthList.add(dataObject.getString("width"));
                            lengthList.add(dataObject.getString("length"));
                            powerList.add(dataObject.getString("power"));
                            cylinderList.add(dataObject.getString("cylinder"));
                            imageNameList.add(dataObject.getString("image"));

                        }

                        // Notified once per page, after all of its products have been appended.
                        adapter.notifyDataSetChanged();

                        // An empty page ends paging. For example, if page 4 returns no products,
                        // recordPage becomes -1 and the bottom check stops requesting.
                        if(data.length() == 0)
                            recordPage = -1;

                    }
                    catch (JSONException e)
                    {
                        // A parse failure is only printed; onFinish still clears the loading flag.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                {
                    // The page is put back, so the next bottom scroll asks for it again. The
                    // activity's resources are used: this section may have been left meanwhile.
                    recordPage = recordPage - 1;
                    activity.delegate.showSnackBar(activity.getResources().getString(R.string.error_generic), rootView);
                }
            });
        }
        else
        {
            // No request goes out, so the page raised by the scroll listener is put back.
            recordPage = recordPage - 1;
            activity.delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), rootView);
        }
    }
}
