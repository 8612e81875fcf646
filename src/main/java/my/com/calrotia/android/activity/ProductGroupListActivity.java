/*
 * Shows a paged, pull-to-refresh list of the products in one product group, filtered by search
 * values taken from the launching intent, under an advertisement pager that moves forward by
 * itself. Each fetched record is split across parallel string lists, one per field, which
 * retrieveData appends to for every record in a page. The scroll listener raises recordPage and
 * calls retrieveData when the list stops at its last row, and the refresh listener clears the
 * lists and starts again from page 1. Between onResume and onPause a Handler runs the runnable
 * every delay milliseconds, and the page listener keeps page in step with the ad the user swiped
 * to.
 */
package my.com.calrotia.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import my.com.calrotia.android.R;
import my.com.calrotia.android.adapter.AdvertisementPagerAdapter;
import my.com.calrotia.android.adapter.ProductGroupListAdapter;
import my.com.calrotia.android.data.AppDelegate;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.data.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductGroupListActivity extends AppCompatActivity
{
    /**
     * Built in onCreate with this activity. notifyDataSetChanged is called after each change to
     * the lists below so the rows follow them.
     */
    public ProductGroupListAdapter adapter;
    public ListView listView;

    // data array list
    public ArrayList<String> idList = new ArrayList<>();
    public ArrayList<String> descriptionList = new ArrayList<>();
    public ArrayList<String> companyIdList = new ArrayList<>();
    public ArrayList<String> itemNoList = new ArrayList<>();
    public ArrayList<String> stockCodeList = new ArrayList<>();
    public ArrayList<String> itemYearList = new ArrayList<>();
    public ArrayList<String> vehicleBrandIdList = new ArrayList<>();
    public ArrayList<String> vehicleBrandNameList = new ArrayList<>();
    public ArrayList<String> vehicleModelIdList = new ArrayList<>();
    public ArrayList<String> vehicleModelNameList = new ArrayList<>();
    public ArrayList<String> productBrandIdList = new ArrayList<>();
    public ArrayList<String> productBrandNameList = new ArrayList<>();
    public ArrayList<String> oemList = new ArrayList<>();
    public ArrayList<String> engineCodeList = new ArrayList<>();
    public ArrayList<String> outerDiameterList = new ArrayList<>();
    public ArrayList<String> innerDiameterList = new ArrayList<>();
    public ArrayList<String> heightList = new ArrayList<>();
    public ArrayList<String> widthList = new ArrayList<>();
    public ArrayList<String> lengthList = new ArrayList<>();
    public ArrayList<String> powerList = new ArrayList<>();
    public ArrayList<String> cylinderList = new ArrayList<>();
    public ArrayList<String> imageNameList = new ArrayList<>();
    /**
     * recordPage is the 1-based page asked for next. It becomes -1 once a page comes back empty,
     * which stops the scroll listener from loading more, and pull-to-refresh sets it back to 1. A
     * load that fails takes it back by one, so that page is asked for again. recordLimit is the
     * number of records per page.
     */
    public int recordPage = 1;
    public int recordLimit = 10;

    /**
     * Filled from the launching intent in onCreate. getStringExtra returns null for a missing key,
     * so these "" defaults do not survive an absent extra.
     */
    private String productGroupId = "";
    private String productGroupName = "";
    private String searchDescription = "";
    private String searchVehicleBrand = "";
    private String searchVehicleModel = "";
    private String searchProductBrand = "";
    private String searchMainProduct = "";

    // view
    private TextView noResultTextView;
    public TextView navigationBarTitleTextView;
    public ImageButton navigationBarLeftButton;
    public ImageButton navigationBarRightButton;
    private LinearLayout contentMain;
    private SwipeRefreshLayout swipeRefreshLayout;

    // declare
    private AppDelegate delegate;

    // declare
    public LinearLayout navigationBarSearchLayout;
    public LinearLayout navigationBarSearch;

    // advertisement
    public ViewPager pager;
    public AdvertisementPagerAdapter pagerAdapter;
    public PageIndicator mIndicator;
    /**
     * Created on the first onResume and kept, so the same Handler both posts and removes the
     * runnable.
     */
    private Handler handler;
    /**
     * Milliseconds between automatic ad changes, used both for the first post in onResume and for
     * each repost in the runnable.
     */
    private int delay = 5000;
    /**
     * Index of the ad the pager shows. The runnable advances it and onPageSelected overwrites it
     * after a swipe, so the timer carries on from the ad the user chose.
     */
    private int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // application delegate
        this.delegate = (AppDelegate) this.getApplication();

        // The extras are read before the views exist. The title and the search button use the
        // group name and id read here.
        this.productGroupId = this.getIntent().getStringExtra("ProductGroupId");
        this.productGroupName = this.getIntent().getStringExtra("ProductGroupName");
        this.searchDescription = this.getIntent().getStringExtra("SearchDescription");
        this.searchVehicleBrand = this.getIntent().getStringExtra("SearchVehicleBrand");
        this.searchVehicleModel = this.getIntent().getStringExtra("SearchVehicleModel");
        this.searchProductBrand = this.getIntent().getStringExtra("SearchProductBrand");
        this.searchMainProduct = this.getIntent().getStringExtra("SearchMainProduct");

        setContentView(R.layout.activity_product_group_list);

        // setup view
        this.contentMain = (LinearLayout) this.findViewById(R.id.content_main);

        // pull to refresh
        this.swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_refresh_layout);
        // Clearing every list first makes page 1 replace the old rows rather than add to them.
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // clear data array
                idList.clear();
                descriptionList.clear();
                companyIdList.clear();
                itemNoList.clear();
                stockCodeList.clear();
                itemYearList.clear();
                vehicleBrandIdList.clear();
                vehicleBrandNameList.clear();
                vehicleModelIdList.clear();
                vehicleModelNameList.clear();
                productBrandIdList.clear();
                productBrandNameList.clear();
                oemList.clear();
                engineCodeList.clear();
                outerDiameterList.clear();
                innerDiameterList.clear();
                heightList.clear();
                widthList.clear();
                lengthList.clear();
                powerList.clear();
                cylinderList.clear();
                imageNameList.clear();

                // The adapter is told right away, so the list does not keep rows whose data has
                // just been removed while the request is running.
                adapter.notifyDataSetChanged();

                // Setting 1 here also clears the -1 end marker, so the scroll listener can load
                // more pages again after a refresh.
                recordPage = 1;
                retrieveData();
            }
        });

        // navigation bar
        this.navigationBarTitleTextView = (TextView) this.findViewById(R.id.navigation_bar_title);
        this.navigationBarTitleTextView.setText(this.productGroupName);

        this.navigationBarLeftButton = (ImageButton) findViewById(R.id.navigation_bar_left_button);
        this.navigationBarLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        this.navigationBarLeftButton.setImageResource(R.drawable.back_icon_selector);

        // list view
        this.noResultTextView = (TextView) this.findViewById(R.id.no_result_textview);
        this.noResultTextView.setVisibility(View.GONE);

        this.navigationBarRightButton = (ImageButton) findViewById(R.id.navigation_bar_right_button);
        // Opens the search screen for the same group, passing on the group id and name this screen
        // was started with.
        this.navigationBarRightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ProductGroupListActivity.this, SearchProductGroupActivity.class);
                intent.putExtra("ProductGroupId", productGroupId);
                intent.putExtra("ProductGroupName", productGroupName);
                startActivity(intent);
            }
        });

        // advertisement
        FragmentManager fm = this.getSupportFragmentManager();

        // Image ViewPager (customized) and Adapter
        this.pager = (ViewPager) this.findViewById(R.id.pager);
        // The 0 passed in is kept as it stands and is not explained here.
        this.pagerAdapter = new AdvertisementPagerAdapter(fm, 0);
        this.pager.setAdapter(this.pagerAdapter);
        // Up to three ads on each side of the current one stay loaded, so nearby ads need not be
        // rebuilt when the pager moves.
        this.pager.setOffscreenPageLimit(3);

        this.mIndicator = (CirclePageIndicator) this.findViewById(R.id.indicator);
        mIndicator.setViewPager(this.pager);

        // The listener goes on the indicator and not the pager, because setViewPager makes the
        // indicator the pager's listener, and the indicator passes page changes on.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // Keeping page in step with swipes stops the next timer tick from jumping back to
                // an older index.
                page = position;
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });



        // setup view
        this.listView = (ListView) this.findViewById(R.id.list_view);

        // adapter
        this.adapter = new ProductGroupListAdapter(this);
        this.listView.setAdapter(adapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
            {
                // The click index is the row position. No header views are added to this list, so
                // it can be used directly as the index into idList.
                Intent intent = new Intent(ProductGroupListActivity.this, ProductDetailActivity.class);
                intent.putExtra("ProductId", idList.get(index));
                intent.putExtra("Ignore", true);
                startActivity(intent);
            }
        });

        this.listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Header and footer counts are taken away so the position lines up with adapter
                // rows. With 10 rows, none extra and row 9 visible, 9 >= 10 - 1 holds and the next
                // page loads.
                int currentLastVisibleItem = listView.getLastVisiblePosition() - listView.getHeaderViewsCount() - listView.getFooterViewsCount();
                if (scrollState == SCROLL_STATE_IDLE)
                {
                    // Loads the next page only when scrolling has stopped with the last row in
                    // view.
                    if (currentLastVisibleItem >= (adapter.getCount() - 1))
                    {
                        Log.e("Reach bottom", "reached");

                        // -1 means an earlier page came back empty, so there is nothing more to
                        // fetch. While the spinner shows that a page is loading, none is added.
                        if (recordPage != -1 && !swipeRefreshLayout.isRefreshing())
                        {
                            // Raised before the request, so retrieveData asks for the next page. A
                            // failure or a missing connection takes it back down.
                            recordPage += 1;

                            // retrieve data
                            retrieveData();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });

        // Brings the list in step with the empty lists before the first load.
        this.adapter.notifyDataSetChanged();

        // The first load asks for page 1, since recordPage starts at 1.
        this.retrieveData();

        // check internet connection
        this.delegate.isConnected(this.contentMain, this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // onResume can run many times, and the Handler built the first time is reused each time.
        if (this.handler == null)
        {
            this.handler = new Handler();
        }
        // The first automatic change comes delay milliseconds after the screen returns. After that
        // the runnable reposts itself.
        this.handler.postDelayed(runnable, delay);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The runnable reposts itself, so removing it here is what stops the loop while the screen
        // is paused. onResume always runs before onPause, so the handler is set by then.
        this.handler.removeCallbacks(runnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches page recordPage with the stored token and the search values, then appends the
     * results to the lists. With no network it shows a snackbar, stops the spinner a pull started
     * and takes recordPage back by one, as a failed request does.
     */
    private void retrieveData()
    {
        // check network connection
        if (Utility.isNetworkConnected(ProductGroupListActivity.this))
        {
            // show refreshing
            this.swipeRefreshLayout.setRefreshing(true);

            // shared preferences
            SharedPreferences preferences = this.getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
            // The token is stored under a key read from resources. Without a stored value, "" is
            // sent.
            String token = preferences.getString(this.getResources().getString(R.string.param_token), "");

            // Sends the group id, the five search values, the page number and the page size. The
            // handler below runs when the response arrives, after retrieveData has already
            // returned.
            AsynRestClient.retrieveProductGroupDetail(token, this.productGroupId, this.searchDescription, this.searchVehicleBrand, this.searchVehicleModel, this.searchProductBrand, this.searchMainProduct, this.recordPage, this.recordLimit,new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // show refreshing
                    swipeRefreshLayout.setRefreshing(true);
                }

                @Override
                public void onFinish() {
                    // hide refreshing
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The bytes are decoded with the platform's default charset.
                    String response = new String(responseBody);

                    // Turns JSON null values into empty strings so getString gives "" instead of
                    // "null"; the letters null inside other text are left alone. The next line
                    // collapses a quoted "null", which the first replace turns into four quotes.
                    // For example, {"a":null} becomes {"a":""}, and {"b":"null"} becomes
                    // {"b":""""} and then {"b":""}.
                    response = response.replaceAll(Utility.JSON_NULL, "\"\"");
                    response = response.replace("\"\"\"\"", "\"\"");

                    Log.e("Response", response);

                    try {
                        JSONObject obj = new JSONObject(response);
                        // A missing "data" key or a field missing from a record throws
                        // JSONException, caught below. Records added before the throw stay in the
                        // lists.
                        JSONArray itemArray = obj.getJSONArray("data");
                        for (int i = 0; i < itemArray.length(); i++) {
                            JSONObject dataObj = (JSONObject) itemArray.get(i);

                            idList.add(dataObj.getString("id"));
                            descriptionList.add(dataObj.getString("description"));
                            companyIdList.add(dataObj.getString("company_id"));
                            itemNoList.add(dataObj.getString("item_number"));
                            stockCodeList.add(dataObj.getString("stock_code"));
                            itemYearList.add(dataObj.getString("item_year"));
                            vehicleBrandIdList.add(dataObj.getString("vehicle_brand_id"));
                            vehicleBrandNameList.add(dataObj.getString("vehicle_brand"));
                            vehicleModelIdList.add(dataObj.getString("vehicle_model_id"));
                            vehicleModelNameList.add(dataObj.getString("vehicle_model"));
                            productBrandIdList.add(dataObj.getString("product_brand_id"));
                            productBrandNameList.add(dataObj.getString("product_brand"));
                            oemList.add(dataObj.getString("item_oem"));
                            engineCodeList.add(dataObj.getString("engine_code"));
                            outerDiameterList.add(dataObj.getString("outer_diameter"));
                            innerDiameterList.add(dataObj.getString("inner_diameter"));
                            heightList.add(dataObj.getString("height"));
                            widthList.add(dataObj.getString("width"));
                            lengthList.add(dataObj.getString("length"));
                            powerList.add(dataObj.getString("power"));
                            cylinderList.add(dataObj.getString("cylinder"));
                            imageNameList.add(dataObj.getString("image"));
                        }

                        // The adapter is told once after the whole page has been added, rather
                        // than once per record.
                        adapter.notifyDataSetChanged();

                        // Looks at the total across all loaded pages, not at this page alone. An
                        // empty later page leaves the earlier rows and hides the message.
                        if (companyIdList.size() == 0) {
                            noResultTextView.setVisibility(View.VISIBLE);
                        } else {
                            noResultTextView.setVisibility(View.GONE);
                        }

                        // no more pages to load
                        if (itemArray.length() == 0) {
                            recordPage = -1;
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    // hide refreshing
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                    // the page was not loaded, so the next bottom scroll asks for it again
                    recordPage -= 1;

                    // hide refreshing
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
        else
        {
            this.delegate.showSnackBar(this.getResources().getString(R.string.error_no_internet_connection), this.contentMain);
            this.recordPage -= 1;
            this.swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Moves the ad pager forward one page on each tick and reschedules itself until removed. With
     * three ads, page runs 1, 2 and then returns to 0.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run()
        {
            // Returns to the first ad after the last. With no ads, getCount() - 1 is -1, so page
            // stays 0.
            if (pagerAdapter.getCount() - 1 <= page)
            {
                page = 0;
            }
            else
            {
                page++;
            }
            // Passing true animates the change instead of jumping.
            pager.setCurrentItem(page, true);
            // Posting itself again keeps the cycle going until onPause removes it.
            handler.postDelayed(this, delay);
        }
    };
}
