/*
 * Shows companies that match search filters passed in the launching intent, fetched a page at a
 * time from the server, above an advertisement pager that advances by itself. searchCompanies asks
 * for page recordPage and appends each returned company to a set of parallel lists, one entry per
 * company at the same index in every list; the adapter is notified after each change.
 * Pull-to-refresh clears the lists and starts again at page 1, and scrolling to the bottom asks
 * for the next page. The refresh spinner doubles as the loading flag, so only one page is in
 * flight at a time. Tapping a row opens CompanyDetailActivity with that company's id.
 */
package my.com.calrotia.android.activity;

import android.content.Context;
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
import java.util.Arrays;

import my.com.calrotia.android.R;
import my.com.calrotia.android.adapter.AdvertisementPagerAdapter;
import my.com.calrotia.android.adapter.CompanyListAdapter;
import my.com.calrotia.android.data.AppDelegate;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.data.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyListActivity extends AppCompatActivity {
    private AppDelegate delegate;
    private LinearLayout contentMain;
    private SwipeRefreshLayout swipeRefreshLayout;
    public LinearLayout navigationBarSearch;
    public EditText navigationBarSearchEditText;
    public LinearLayout navigationBarSearchLayout;
    public ImageButton navigationBarSearchLeftButton;
    private TextView noResultTextView;
    public ViewPager pager;
    public PageIndicator mIndicator;
    public AdvertisementPagerAdapter pagerAdapter;
    public ListView listView;
    public CompanyListAdapter adapter;
    /**
     * These lists, together with companyPromotionList and the three below it, are parallel: index
     * i in each holds the same company, so they must always be added to, cleared and trimmed
     * together.
     */
    public ArrayList<String> companyIdList = new ArrayList<String>();
    public ArrayList<String> companyLogoList = new ArrayList<String>();
    public ArrayList<String> companyNameList = new ArrayList<String>();
    public ArrayList<String> companyEmailList = new ArrayList<String>();
    public ArrayList<String> companyPhoneList = new ArrayList<String>();
    public ArrayList<String> companyDescriptionList = new ArrayList<String>();
    /**
     * One list per company, holding the image strings of that company's promotions; it may be
     * empty.
     */
    public ArrayList<ArrayList<String>> companyPromotionList = new ArrayList<ArrayList<String>>();
    public ArrayList<String> stateList = new ArrayList<String>();
    public ArrayList<String> areaList = new ArrayList<String>();
    public ArrayList<String> productAvailableList = new ArrayList<String>();
    /**
     * Server page number to ask for next, starting at 1. The value -1 means the server returned an
     * empty page and no more are fetched until a pull-to-refresh sets it back to 1.
     */
    public int recordPage = 1;
    /**
     * Companies asked for per page.
     */
    public int recordLimit = 10;
    private String searchName = "";
    private String searchCountry = "";
    private String searchState = "";
    private String searchCity = "";
    private String searchBusinessType = "";
    private String searchSparepartsType = "";
    private String searchVehicleBrand = "";
    private String searchMainProduct = "";
    private String searchProductBrand = "";
    private String searchVehicleModel = "";

    /**
     * Drives the advertisement auto-advance; created lazily in onResume and reused after that.
     */
    private Handler handler;
    private int delay = 5000; //milliseconds
    /**
     * Index of the advertisement page shown, kept in step with manual swipes by onPageSelected so
     * the auto-advance carries on from where the user left it.
     */
    private int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = (AppDelegate) getApplication();

        // getStringExtra gives null for a missing extra, so these replace the empty-string
        // defaults with null in that case; the values are passed to the request unchanged.
        searchName = getIntent().getStringExtra("SearchName");
        searchCountry = getIntent().getStringExtra("SearchCountry");
        searchState = getIntent().getStringExtra("SearchState");
        searchCity = getIntent().getStringExtra("SearchCity");
        searchBusinessType = getIntent().getStringExtra("SearchBusinessType");
        searchSparepartsType = getIntent().getStringExtra("SearchSparepartsType");
        searchVehicleBrand = getIntent().getStringExtra("SearchVehicleBrand");
        searchMainProduct = getIntent().getStringExtra("SearchMainProduct");
        searchProductBrand = getIntent().getStringExtra("SearchProductBrand");
        searchVehicleModel = getIntent().getStringExtra("SearchVehicleModel");

        setContentView(R.layout.activity_company_list);

        contentMain = (LinearLayout) findViewById(R.id.content_main);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            // All parallel lists are cleared together, including companyPromotionList, which the
            // parse-error cleanup uses as the count of complete companies.
            companyIdList.clear();
            companyLogoList.clear();
            companyNameList.clear();
            companyEmailList.clear();
            companyPhoneList.clear();
            companyPromotionList.clear();
            companyDescriptionList.clear();
            stateList.clear();
            areaList.clear();
            productAvailableList.clear();
            // Notifying before the fetch removes the old rows at once instead of leaving them
            // until the new page arrives.
            adapter.notifyDataSetChanged();
            recordPage = 1;
            searchCompanies();
            }
        });

        navigationBarSearch = (LinearLayout) findViewById(R.id.navigation_bar_search);
        navigationBarSearchEditText = (EditText) findViewById(R.id.search_edittext);
        navigationBarSearchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Not focusable, so a tap does not open the keyboard but reaches the click listener, which
        // goes back instead of editing here.
        navigationBarSearchEditText.setFocusable(false);
        // The search name is shown as the hint.
        navigationBarSearchEditText.setHint(searchName);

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
            public void onClick(View view) {
                onBackPressed();
            }
        });
        navigationBarSearchLeftButton.setImageResource(R.drawable.back_icon_selector);

        noResultTextView = (TextView) findViewById(R.id.no_result_textview);
        noResultTextView.setVisibility(View.GONE);

        FragmentManager fm = getSupportFragmentManager();
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new AdvertisementPagerAdapter(fm, 0);
        pager.setAdapter(pagerAdapter);
        // Keeps up to three advertisement pages on each side of the current one alive.
        pager.setOffscreenPageLimit(3);

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(pager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Manual swipes update page so the timer's next step starts from the page the user
                // chose.
                page = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        listView = (ListView) findViewById(R.id.list_view);
        adapter = new CompanyListAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                Intent intent = new Intent(CompanyListActivity.this, CompanyDetailActivity.class);
                // The clicked position is used straight as an index into companyIdList.
                intent.putExtra("CompanyId", companyIdList.get(index));
                startActivity(intent);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Example: with 10 rows and no header or footer views, stopping with row 9 as
                    // the last visible one gives 9 >= 9, which counts as the bottom.
                    if (listView.getLastVisiblePosition() - listView.getHeaderViewsCount() - listView.getFooterViewsCount() >= (adapter.getCount() - 1)) {
                        Log.e("Reach bottom", "reached");
                        // A page is fetched only when scrolling stops at the bottom, recordPage
                        // has not been marked as exhausted and no page is loading (the spinner
                        // shows for the whole load).
                        if (recordPage != -1 && !swipeRefreshLayout.isRefreshing()) {
                            recordPage++;
                            searchCompanies();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        delegate.isConnected(contentMain, this);

        searchCompanies();
    }

    @Override
    public void onResume(){
        super.onResume();
        if(handler == null) {
            handler = new Handler();
        }
        // The first automatic page change happens five seconds after the activity comes to the
        // front.
        handler.postDelayed(runnable, delay);
    }

    @Override
    public void onPause(){
        super.onPause();
        // onResume always runs before onPause, so handler is set here; removing the callbacks
        // stops the self-rescheduling loop while the activity is hidden.
        handler.removeCallbacks(runnable);
    }

    Runnable runnable = new Runnable(){
        public void run() {
            // page wraps back to 0 once it has reached the last page. Each run schedules the next
            // one, so the loop keeps going until onPause.
            if (page >= pagerAdapter.getCount() - 1) {
                page = 0;
            }
            else {
                page++;
            }
            pager.setCurrentItem(page, true);
            handler.postDelayed(this, delay);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no menu inflated shows an options menu with no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        return super.onOptionsItemSelected(item);
    }

    private void searchCompanies() {
        // The spinner is turned on before the request is sent so the scroll listener's
        // isRefreshing check blocks a second load right away.
        if(Utility.isNetworkConnected(this)) {
            swipeRefreshLayout.setRefreshing(true);
            SharedPreferences preferences = getSharedPreferences(AppDelegate.SharedPreferencesTag, Context.MODE_PRIVATE);
            // An empty token is sent when none has been stored.
            String token = preferences.getString(getResources().getString(R.string.param_token), "");
            // Filters, page and page size go to the client, which reports back through the handler
            // below.
            AsynRestClient.searchCompanies(token, searchName, searchCountry, searchState, searchCity, searchBusinessType, searchSparepartsType, searchVehicleBrand, searchVehicleModel, searchMainProduct, searchProductBrand, recordPage, recordLimit, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    swipeRefreshLayout.setRefreshing(true);
                }

                @Override
                public void onFinish() {
                    // onFinish runs after success or failure, so the spinner, which is also the
                    // loading flag, is always cleared and further pages can load.
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // JSON nulls are turned into empty strings so getString never returns the text
                    // "null". For example, "email": null becomes "email": "", and a quoted "null"
                    // first becomes """" and is then collapsed to "". Only a null value is
                    // replaced, not the letters null inside other text.
                    String responseString = new String(responseBody).replaceAll(Utility.JSON_NULL, "\"\"").replace("\"\"\"\"", "\"\"");
                    Log.e("Response", responseString);
                    try {
                        JSONObject response = new JSONObject(responseString);
                        JSONArray array = response.getJSONArray("companies");

                        for(int i = 0; i <array.length(); i++) {
                            JSONObject dataObject = (JSONObject) array.get(i);
                            // getString throws JSONException if a key is missing, which jumps to
                            // the catch block with this company only partly added.
                            companyIdList.add(dataObject.getString("id"));
                            companyLogoList.add(dataObject.getString("logo"));
                            companyNameList.add(dataObject.getString("name"));
                            companyEmailList.add(dataObject.getString("email"));
                            companyPhoneList.add(dataObject.getString("phone"));
                            companyDescriptionList.add(dataObject.getString("description"));
                            stateList.add(dataObject.getString("state"));
                            areaList.add(dataObject.getString("city"));
                            productAvailableList.add(dataObject.getString("product_available"));
                            JSONObject promotionObject = dataObject.getJSONObject("promotion");
                            JSONArray promotionDataArray = promotionObject.getJSONArray("data");
                            ArrayList<String> promotionArray = new ArrayList<String>();
                            for(int j = 0; j < promotionDataArray.length(); j++) {

                                JSONObject promotionDataObject = (JSONObject) promotionDataArray.get(j);
                                promotionArray.add(promotionDataObject.getString("image"));
                            }
                            // The promotion list is added last for each company, so its size
                            // counts only companies that were added in full.
                            companyPromotionList.add(promotionArray);
                        }
                        adapter.notifyDataSetChanged();

                        // The message reflects the whole list, not this page: it shows only when
                        // no company has been loaded at all, for example when page 1 comes back
                        // empty.
                        if (companyIdList.size() == 0) {
                            noResultTextView.setVisibility(View.VISIBLE);
                        }
                        else {
                            noResultTextView.setVisibility(View.GONE);
                        }

                        // An empty page marks the end of the results so bottom scrolls stop
                        // asking.
                        if (array.length() == 0) {
                            recordPage = -1;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A company that broke off part-way is taken out of the lists it got into,
                        // so that they stay aligned with companyPromotionList.
                        for (ArrayList<String> list : Arrays.asList(companyIdList, companyLogoList, companyNameList, companyEmailList, companyPhoneList, companyDescriptionList, stateList, areaList, productAvailableList)) {
                            // Example: three companies were complete and the fourth failed after
                            // id and logo, so companyPromotionList has size 3 while companyIdList
                            // has 5 entries; subList(3, 5) removes the two extra ones. Lists that
                            // hold exactly 3 get an empty range and are left as they are.
                            list.subList(companyPromotionList.size(), list.size()).clear();
                        }
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // On failure the lists are left as they were and only a message is shown.
                    // The page is put back, so the next bottom scroll asks for it again.
                    recordPage--;
                    // The snack bar is attached to the main content view.
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        }
        else {
            // Without a network no request is made, so the lists stay unchanged, the page is put
            // back and the spinner a pull started is stopped.
            recordPage--;
            swipeRefreshLayout.setRefreshing(false);
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }
}
