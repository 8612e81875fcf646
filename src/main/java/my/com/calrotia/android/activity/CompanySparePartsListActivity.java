/*
 * Shows a paged, pull-to-refresh list of spare parts for one company. The company and its search
 * filters come from the launching Intent, and the parts are fetched from a remote search call.
 * Each JSON page is appended field by field to parallel lists, so index i in every list describes
 * the same part. The lists are public, and the adapter is built with this activity. Scrolling to
 * the bottom asks for the next page, a swipe clears everything and starts again at page one, and
 * tapping a row opens the product detail screen for that row's id.
 */
package my.com.calrotia.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import my.com.calrotia.android.R;
import my.com.calrotia.android.adapter.CompanySparePartsListAdapter;
import my.com.calrotia.android.data.AppDelegate;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.data.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanySparePartsListActivity extends AppCompatActivity {

    /**
     * The application object cast to AppDelegate; used here for the connection banner and for
     * every error snackbar.
     */
    private AppDelegate delegate;

    /**
     * Sent with every request, so all pages are limited to this one company.
     */
    private String companyId = "";
    public ImageButton navigationBarLeftButton;
    public CompanySparePartsListAdapter adapter;
    public ListView listView;
    private LinearLayout contentMain;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * All twenty-two lists grow together, one entry per product in server order; code that adds or
     * removes entries must touch every list, or the indexes stop lining up and rows mix fields
     * from different parts.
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
     * One-based page number sent with each request. A bottom scroll raises it before loading, and
     * a failure or no connection lowers it again. It becomes -1 once an empty page arrives, and a
     * swipe sets it back to 1. For example, after pages 1 and 2 load, a bottom scroll makes it 3,
     * and if page 3 is empty it becomes -1.
     */
    public int recordPage = 1;
    /**
     * Number of items requested per page, sent unchanged with every call.
     */
    public int recordLimit = 10;
    private TextView noResultTextView;
    /**
     * These defaults are replaced in onCreate by getStringExtra, which returns null when the extra
     * is absent, so each filter may end up null rather than "".
     */
    private String searchDescription = "";
    private String searchVehicleBrand = "";
    private String searchVehicleModel = "";
    private String searchProductBrand = "";
    private String searchMainProduct = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = (AppDelegate)getApplication();

        // Read once here; the filters do not change for the life of this screen, so every page and
        // refresh repeats the same search.
        companyId = getIntent().getStringExtra("CompanyId");
        searchDescription = getIntent().getStringExtra("SearchDescription");
        searchVehicleBrand = getIntent().getStringExtra("SearchVehicleBrand");
        searchVehicleModel = getIntent().getStringExtra("SearchVehicleModel");
        searchProductBrand = getIntent().getStringExtra("SearchProductBrand");
        searchMainProduct = getIntent().getStringExtra("SearchMainProduct");

        //Set view on main menu XML
        setContentView(R.layout.activity_company_spare_parts_list);

        //Handle when the view in main menu should be show by Position and Size of that view.
        contentMain = (LinearLayout)findViewById(R.id.content_main);

        //Handle refresh list animation view
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);

        // The lists are cleared and the adapter notified before the new request, so the old rows
        // vanish at once. Resetting recordPage to 1 also lifts the -1 stop flag, so paging works
        // again after a refresh.
        swipeRefreshLayout.setOnRefreshListener
                (
                        new SwipeRefreshLayout.OnRefreshListener()
                        {
                            @Override
                            public void onRefresh()
                            {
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
                                // This must come before searchSpareParts, because the request
                                // reads recordPage when it is built.
                                recordPage = 1;
                                searchSpareParts();
                            }
                        }
                );

        //Handle when the view on button in main menu should be show by Position and Size of that view.
        navigationBarLeftButton = (ImageButton)findViewById(R.id.navigation_bar_left_button);
        navigationBarLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        navigationBarLeftButton.setImageResource(R.drawable.back_icon_selector);

        //Handle no result text views
        noResultTextView = (TextView)findViewById(R.id.no_result_textview);
        noResultTextView.setVisibility(View.GONE);

        getSupportFragmentManager();

        listView = (ListView)findViewById(R.id.list_view);
        // The adapter gets this activity rather than copies of the lists; the notifyDataSetChanged
        // calls are what tell it the lists have changed.
        adapter = new CompanySparePartsListAdapter(this);

        listView.setAdapter(adapter);

        // The row position is used directly as an index into idList; this code adds no header
        // views, so positions and list indexes match.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Intent productDetailViewController = new Intent(CompanySparePartsListActivity.this, ProductDetailActivity.class);
                productDetailViewController.putExtra("ProductId", idList.get(position));
                productDetailViewController.putExtra("Ignore", false);
                startActivity(productDetailViewController);
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if(scrollState == SCROLL_STATE_IDLE)
                {
                    // Header and footer counts are subtracted, then compared with the last adapter
                    // index. For example, with 10 rows and no headers or footers, a last visible
                    // position of 9 meets 9 and triggers the next page.
                    if (listView.getLastVisiblePosition() - listView.getHeaderViewsCount() - listView.getFooterViewsCount() >= (adapter.getCount() - 1))
                    {
                        Log.e("Reach bottom", "reached");

                        // A page of -1 means the last request came back empty, so no further pages
                        // are requested; nor is one while a page is loading (the spinner shows for
                        // the whole load).
                        if(recordPage != -1 && !swipeRefreshLayout.isRefreshing()) {
                            recordPage += 1;
                            searchSpareParts();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });

        // Loads page 1 straight away; the swipe spinner turns on in searchSpareParts.
        adapter.notifyDataSetChanged();
        searchSpareParts();

        //Check if got internet connection, then show bar to inform
        delegate.isConnected(contentMain, this);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource, so the menu holds no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests the page in recordPage with the current filters and appends its products to the
     * lists. The swipe spinner stays on while the request runs, and the scroll listener uses it as
     * a busy flag to avoid overlapping page requests. The token is read from shared preferences on
     * each call.
     */
    private void searchSpareParts() {
        //Check If got internet connection got/not
        if (Utility.isNetworkConnected(this)) {
            swipeRefreshLayout.setRefreshing(true);

            SharedPreferences shareSettings = getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
            // Falls back to "" when no token has been stored.
            String token = shareSettings.getString(getResources().getString(R.string.param_token), "");

            // loopj delivers these callbacks on the thread that created the handler, here the main
            // thread, so they can update views and the lists directly.
            AsynRestClient.searchSpareParts(token, companyId, searchDescription, searchVehicleBrand, searchVehicleModel, searchProductBrand, searchMainProduct, "", "", "", recordPage, recordLimit, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is started
                    swipeRefreshLayout.setRefreshing(true);
                }

                @Override
                public void onFinish() {
                    // Runs after both success and failure, so the spinner is turned off even when
                    // the other handlers stop early.
                    swipeRefreshLayout.setRefreshing(false);
                }

                // Every null value in the body becomes "" first, and any """" this produces collapses
                // back to "". For example, "x":null becomes "x":"", and "x":"null" goes through
                // "x":"""" to "x":"". The letters null inside other text are left alone.
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Replace JSON nulls with empty strings
                    String responseString = (new String(responseBody)).replaceAll(Utility.JSON_NULL, "\"\"").replace("\"\"\"\"", "\"\"");
                    Log.e("Response", responseString);
                    try {
                        JSONObject jObj = new JSONObject(responseString);
                        // A missing "products" array, or a missing field inside an item, throws
                        // JSONException and jumps to the catch below.
                        JSONArray dataArray = jObj.getJSONArray("products");
                        for (int i = 0;i < dataArray.length();i++) {
                            JSONObject dataObject = (JSONObject)dataArray.get(i);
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
                        // The adapter is notified once, after the whole page has been appended.
                        adapter.notifyDataSetChanged();
                        // This checks the total across all pages, not just this page, so an empty
                        // later page still leaves the earlier rows shown with no message.
                        if (companyIdList.size() == 0) {
                            noResultTextView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            noResultTextView.setVisibility(View.GONE);
                        }

                        // An empty page means there is nothing more to load
                        if (dataArray.length() == 0){
                            recordPage = -1;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A bad response does not put recordPage back, unlike onFailure.
                        delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                    }
                    // Also cleared in onFinish; both leave the spinner off.
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // The page is put back, so the next bottom scroll asks for it again.
                    recordPage -= 1;
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
        else
        {
            // No request is sent, so onFinish never runs and the spinner must be turned off here.
            // On the first load this leaves the page at 0, so the next bottom scroll asks for page
            // 1.
            recordPage -= 1;
            swipeRefreshLayout.setRefreshing(false);
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }
}
