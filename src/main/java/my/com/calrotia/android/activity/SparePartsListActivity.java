/*
 * Shows the spare parts that match search criteria handed over by the launching screen, loading
 * them page by page from the server into a list below an advertisement slideshow that advances on
 * its own. searchSpareParts sends the current recordPage and recordLimit with the criteria. It
 * appends each returned product's fields to a set of parallel lists and then refreshes the
 * adapter, which is given this activity. Pulling to refresh clears the lists and starts again at
 * page 1, and scrolling to the bottom asks for the next page. The slideshow timer is posted in
 * onResume and removed in onPause, and the indicator's page listener keeps the timer's position in
 * step with manual swipes.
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
import android.widget.EditText;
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
import my.com.calrotia.android.adapter.SparePartsListAdapter;
import my.com.calrotia.android.data.AppDelegate;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.data.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SparePartsListActivity extends AppCompatActivity {

    private LinearLayout contentMain;

    private AppDelegate delegate;

    public LinearLayout navigationBarSearch;
    public LinearLayout navigationBarSearchLayout;
    public EditText navigationBarSearchEditText;
    public ImageButton navigationBarSearchLeftButton;

    public AdvertisementPagerAdapter pagerAdapter;
    public ViewPager pager;
    public PageIndicator mIndicator;

    public ListView listView;
    public SparePartsListAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    private TextView noResultTextView;

    /**
     * Parallel lists with one entry per product field. Position i in every list holds the same
     * product, in the order the server returned it, and a tapped list position is used directly as
     * the index into idList.
     */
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
     * The first page is 1. A value of -1 means an empty page was returned and no more pages should
     * be asked for. A load that fails takes it back by one, so that page is asked for again.
     */
    public int recordPage = 1;
    /**
     * Number of products asked for per page, sent together with recordPage on every request.
     */
    public int recordLimit = 10;

    /**
     * Search criteria are read from the launching intent in onCreate, and an absent extra replaces
     * the empty default with null. They stay fixed for the activity's life, so every page and
     * every refresh repeats the same search.
     */
    private String searchCountry = "";
    private String searchState = "";
    private String searchCity = "";
    private String searchDescription = "";
    private String searchVehicleBrand = "";
    private String searchVehicleModel = "";
    private String searchProductBrand = "";
    private String searchMainProduct = "";

    /**
     * Created on the first onResume and reused afterwards. It runs the slideshow runnable on the
     * main thread.
     */
    private Handler handler;
    /**
     * Interval between slideshow advances, used for the first post in onResume and for every
     * repost from the runnable.
     */
    private int delay = 5000; //milliseconds
    /**
     * Slideshow position that the timer advances from. onPageSelected updates it, so a manual
     * swipe is followed rather than overwritten.
     */
    private int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        delegate = (AppDelegate) getApplication();

        searchCountry = getIntent().getStringExtra("SearchCountry");
        searchState = getIntent().getStringExtra("SearchState");
        searchCity = getIntent().getStringExtra("SearchCity");
        searchDescription = getIntent().getStringExtra("SearchDescription");
        searchVehicleBrand = getIntent().getStringExtra("SearchVehicleBrand");
        searchVehicleModel = getIntent().getStringExtra("SearchVehicleModel");
        searchProductBrand = getIntent().getStringExtra("SearchProductBrand");
        searchMainProduct = getIntent().getStringExtra("SearchMainProduct");

        setContentView(R.layout.activity_spare_parts_list);

        contentMain = (LinearLayout) findViewById(R.id.content_main);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // A pull discards every loaded product and shows the list empty before page 1 is asked for
        // again, so new results are not appended after old ones. Setting recordPage back to 1 also
        // clears the -1 end marker, so bottom scrolling loads pages again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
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

                adapter.notifyDataSetChanged();

                recordPage = 1;

                searchSpareParts();
            }
        });

        navigationBarSearch = (LinearLayout) findViewById(R.id.navigation_bar_search);

        // Because it is not focusable, the search box acts as a button. Tapping it, its
        // surrounding layout or the left button returns to the previous screen instead of allowing
        // editing here.
        navigationBarSearchEditText = (EditText) findViewById(R.id.search_edittext);
        navigationBarSearchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        navigationBarSearchEditText.setFocusable(false);
        navigationBarSearchEditText.setHint("Search Spare Parts");

        navigationBarSearch = (LinearLayout) findViewById(R.id.navigation_bar_search);

        navigationBarSearchLayout = (LinearLayout) findViewById(R.id.navigation_bar_search_layout);
        navigationBarSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        navigationBarSearchLeftButton = (ImageButton) findViewById(R.id.navigation_bar_search_left_button);
        navigationBarSearchLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        navigationBarSearchLeftButton.setImageResource(R.drawable.back_icon_selector);

        noResultTextView = (TextView) findViewById(R.id.no_result_textview);
        noResultTextView.setVisibility(View.GONE);

        FragmentManager fm = getSupportFragmentManager();

        pager = (ViewPager)findViewById(R.id.pager);
        pagerAdapter = new AdvertisementPagerAdapter(fm, 0);
        pager.setAdapter(pagerAdapter);
        // Keeps three pages on each side of the current one alive, so the automatic advance does
        // not rebuild pages at every interval.
        pager.setOffscreenPageLimit(3);

        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(pager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Records the page now shown, whether it came from a swipe or from the timer, so
                // the next tick moves on from it. For example, after a swipe to page 1 of 3, the
                // timer goes to page 2.
                page = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        listView = (ListView) findViewById(R.id.list_view);

        adapter = new SparePartsListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Opens the details of the tapped product by its id and passes the extra "Ignore"
                // as true.
                Intent nextIntent = new Intent(SparePartsListActivity.this, ProductDetailActivity.class);
                nextIntent.putExtra("ProductId", idList.get(i));
                nextIntent.putExtra("Ignore", true);
                startActivity(nextIntent);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // The bottom is checked only once scrolling stops, so one fling to the end asks
                // for one page rather than one per scroll event. With 10 items and no header or
                // footer, a last visible position of 9 gives 9 >= 9, and the next page is
                // requested.
                if (i == SCROLL_STATE_IDLE) {
                    //check adapter if scroll reached bottom
                    if (listView.getLastVisiblePosition() - listView.getHeaderViewsCount() -
                            listView.getFooterViewsCount() >= (adapter.getCount() - 1)) {
                        Log.e("Reach bottom", "reached");

                        // After an empty page (-1), reaching the bottom no longer triggers a
                        // request. Nor does it while the spinner shows that a page is loading.
                        if (recordPage != -1 && !swipeRefreshLayout.isRefreshing()) {
                            recordPage++;

                            searchSpareParts();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        adapter.notifyDataSetChanged();

        // The first page is requested only after the views and listeners exist, because the
        // response handlers update the list, the spinner and the no-result text.
        searchSpareParts();

        delegate.isConnected(contentMain, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handler == null) {
            handler = new Handler();
        }
        // Every resume starts the timer and every pause removes it, so the slideshow advances only
        // while this screen is in front and only one chain of posts runs at a time.
        handler.postDelayed(runnable, delay);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(runnable);
    }

    /**
     * Advances the slideshow one page each interval and reposts itself. The counter resets to 0
     * once it reaches the last advertisement. With 3 advertisements, the sequence is 0, 1, 2, 0.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (pagerAdapter.getCount() - 1 <= page) {
                page = 0;
            } else {
                page++;
            }
            pager.setCurrentItem(page, true);
            // Reposting from inside run keeps the chain going until onPause removes it.
            handler.postDelayed(this, delay);
        }
    };

    /**
     * Returns true without adding any items, so no options appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the server for page recordPage of the search, with recordLimit products, and appends
     * the results to the lists. The spinner is turned on before sending, so the bottom-scroll
     * guard sees the load in progress straight away.
     */
    private void searchSpareParts() {
        // Without a network, only a snackbar is shown, the spinner a pull started is stopped and
        // the page a bottom scroll asked for is asked for again next time.
        if (Utility.isNetworkConnected(SparePartsListActivity.this)) {
            swipeRefreshLayout.setRefreshing(true);

            SharedPreferences sharedPreferences = getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
            // The session token is read from the app's shared preferences under the key named by
            // param_token.
            String token = sharedPreferences.getString(getResources().getString(R.string.param_token), "");

            // The second argument is passed as an empty string, followed by the stored criteria
            // and then the paging values.
            AsynRestClient.searchSpareParts(token, "", searchDescription, searchVehicleBrand,
                    searchVehicleModel, searchProductBrand, searchMainProduct, searchState,
                    searchCity, searchCountry, recordPage, recordLimit, new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            swipeRefreshLayout.setRefreshing(true);
                        }

                        @Override
                        public void onFinish() {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String response = new String(responseBody);
                            // Turns JSON null values, and not the letters null inside other text,
                            // into empty strings so getString never yields the text "null". For
                            // example, {"oem":null} becomes {"oem":""}. A quoted "null" first
                            // becomes """", and the second replace collapses that to "".
                            response = response.replaceAll(Utility.JSON_NULL, "\"\"").replace("\"\"\"\"", "\"\"");

                            Log.e("Response", response);

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // A response without a products array throws JSONException, which
                                // is only printed. In that case nothing is added, and the spinner
                                // is still stopped below.
                                JSONArray dataArray = jsonObject.getJSONArray("products");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject dataObject = (JSONObject) dataArray.get(i);

                                    // getString also returns numeric JSON values as text, so every
                                    // list holds strings whatever type the server sends.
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

                                adapter.notifyDataSetChanged();

                                // The no-result text depends on the total loaded so far, not on
                                // this page. An empty page 3 after two full pages leaves it
                                // hidden.
                                if (companyIdList.size() == 0) {
                                    noResultTextView.setVisibility(View.VISIBLE);
                                } else {
                                    noResultTextView.setVisibility(View.GONE);
                                }

                                // Only an empty page sets the -1 end marker. A short page, say 4
                                // of 10, does not, so the next bottom scroll asks once more,
                                // receives the empty page and stops paging.
                                if (dataArray.length() == 0) {
                                    recordPage = -1;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Stopped here as well as in onFinish, so the spinner ends once the
                            // lists have been updated.
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                            // The page was not loaded, so the next bottom scroll asks for it again.
                            recordPage--;

                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
        } else {
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
            recordPage--;
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
