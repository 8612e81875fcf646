/*
 * Shows a paged, pull-to-refresh list of part requests, fetched from the server with the search
 * filters passed in the launching intent, beneath an advertisement pager that advances on a timer.
 * onCreate wires the views and loads the first page through searchRequest. Scrolling to the bottom
 * loads the next page, and a pull clears everything and starts again at page 1. Each row's fields
 * are kept in parallel lists filled in the same order, so one index picks out one request across
 * all of them. The swipe spinner doubles as the loading flag that keeps page loads from
 * overlapping, and the ad timer runs only between onResume and onPause.
 */
package my.com.calrotia.android.activity;

import android.content.Intent;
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
import my.com.calrotia.android.adapter.RequestPartsListAdapter;
import my.com.calrotia.android.data.AppDelegate;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.data.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestPartsListActivity extends AppCompatActivity {

    /**
     * Obtained from the Application in onCreate and used for the connectivity check, snackbars and
     * the progress dialog.
     */
    private AppDelegate delegate;

    public LinearLayout navigationBarSearchLayout;
    public EditText navigationBarSearchEditText;
    public ImageButton navigationBarSearchLeftButton;
    public ImageButton navigationBarSearchRightButton;
    public TextView navigationBarSearchRightTextView;
    public PageIndicator mIndicator;
    public ListView listView;
    private LinearLayout contentMain;
    private TextView noResultTextView;
    private SwipeRefreshLayout swipeRefreshLayout;

    public RequestPartsListAdapter adapter;

    /**
     * Parallel lists: entry i of every list, including the image list, belongs to the i-th loaded
     * request. onSuccess appends one entry to each list per row, and onRefresh clears them all
     * together, so the lists stay the same size and the item click can read each of them at the
     * clicked index.
     */
    public ArrayList<String> requestPartsIdList = new ArrayList<String>();
    public ArrayList<String> requestPartsBrandList = new ArrayList<String>();
    public ArrayList<String> requestPartsModelList = new ArrayList<String>();
    public ArrayList<String> requestPartsNameList = new ArrayList<String>();
    public ArrayList<String> requestPartsPhoneList = new ArrayList<String>();
    public ArrayList<String> requestPartsCityList = new ArrayList<String>();
    public ArrayList<String> requestPartsStateList = new ArrayList<String>();
    public ArrayList<String> requestPartsCountryList = new ArrayList<String>();
    public ArrayList<String> requestPartsUserList = new ArrayList<String>();
    public ArrayList<String> requestPartsEmailList = new ArrayList<String>();
    public ArrayList<String> requestPartsExpiredList = new ArrayList<String>();
    public ArrayList<String> requestPartsDatetimeList = new ArrayList<String>();
    /**
     * One inner list of image strings per request; it is empty when the request has no images.
     */
    public ArrayList<ArrayList<String>> requestPartsImageArrayList = new ArrayList<ArrayList<String>>();



    //viewpager
    public AdvertisementPagerAdapter pagerAdapter;
    public ViewPager pager;
    private Handler handler;



    /**
     * recordPage is the next page to fetch, starting at 1; -1 means the server returned an empty
     * page and scrolling should stop loading. A load that fails puts it back by one. recordLimit
     * is the number of rows asked for per page.
     */
    public int recordPage = 1, recordLimit = 10;

    /**
     * Time between automatic ad page changes, and also the wait before the first change after each
     * resume.
     */
    private int delay = 5000; //milliseconds
    /**
     * Index of the ad page in view: the runnable advances it, and onPageSelected overwrites it
     * when the user swipes, so the timer continues from the page actually shown.
     */
    private int page = 0;

    /**
     * Advances the advertisement pager every delay milliseconds and reposts itself, so it runs
     * until onPause removes it. It wraps back to 0 after the last page.
     */
    Runnable runnable = new Runnable(){
        public void run() {

            // With 4 pages, page 3 gives 3 <= 3 and wraps to 0, while page 1 simply moves to 2.
            if(pagerAdapter.getCount() - 1 <= page){
                page = 0;
            }else {
                page++;
            }
            pager.setCurrentItem(page, true);
            handler.postDelayed(this, delay);

        }
    };

    /**
     * Filters sent with every page request; onCreate replaces these defaults with the intent
     * extras, and getStringExtra gives null for any extra the caller did not set.
     */
    private String searchCountry = "", searchState = "", searchCity = "", searchVehicleBrand = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        delegate = (AppDelegate) getApplication();

        searchCountry = getIntent().getStringExtra("SearchCountry");
        searchState = getIntent().getStringExtra("SearchState");
        searchCity = getIntent().getStringExtra("SearchCity");
        searchVehicleBrand = getIntent().getStringExtra("SearchVehicleBrand");

        setContentView(R.layout.activity_request_parts_list);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Empties every parallel list at once and notifies the adapter, so the old rows
                // disappear before the reload and the indexes stay aligned; the page counter then
                // restarts at 1 for the fresh first page.
                requestPartsIdList.clear();
                requestPartsBrandList.clear();
                requestPartsModelList.clear();
                requestPartsNameList.clear();
                requestPartsPhoneList.clear();
                requestPartsCityList.clear();
                requestPartsStateList.clear();
                requestPartsCountryList.clear();
                requestPartsUserList.clear();
                requestPartsEmailList.clear();
                requestPartsExpiredList.clear();
                requestPartsDatetimeList.clear();
                requestPartsImageArrayList.clear();
                adapter.notifyDataSetChanged();
                
                recordPage = 1;

                searchRequest();

            }
        });

        contentMain = (LinearLayout) findViewById(R.id.content_main);

        navigationBarSearchLeftButton = (ImageButton) findViewById(R.id.navigation_bar_search_left_button);
        navigationBarSearchLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow behaves exactly like the system back button.
                onBackPressed();
            }
        });


        navigationBarSearchRightButton = (ImageButton) findViewById(R.id.navigation_bar_search_right_button);
        navigationBarSearchRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right button opens the screen for creating a new request.
                Intent intent = new Intent(RequestPartsListActivity.this, NewRequestPartsActivity.class);
                RequestPartsListActivity.this.startActivity(intent);
            }
        });


        navigationBarSearchEditText = (EditText) findViewById(R.id.search_edittext);
        navigationBarSearchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping either the search field or the layout around it opens the search screen;
                // the results of that search are not returned here.
                Intent intent = new Intent(RequestPartsListActivity.this, SearchRequestPartsActivity.class);
                RequestPartsListActivity.this.startActivity(intent);
            }
        });

        navigationBarSearchLayout = (LinearLayout) findViewById(R.id.navigation_bar_search_layout);
        navigationBarSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RequestPartsListActivity.this, SearchRequestPartsActivity.class);
                RequestPartsListActivity.this.startActivity(intent);
            }
        });

        // Keeps the field from taking focus and raising the keyboard, so a tap reaches the click
        // listener and the field acts as a button.
        navigationBarSearchEditText.setFocusable(false);

        noResultTextView = (TextView) findViewById(R.id.no_result_textview);
        noResultTextView.setVisibility(View.GONE);




        // The ad pager keeps up to three pages on each side of the current one alive, so the timed
        // swipes do not rebuild pages each time.
        FragmentManager fm = getSupportFragmentManager();
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new AdvertisementPagerAdapter(fm, 0);
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(3);

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(pager);

        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Only page selection matters here: it keeps the timer's page index in step with
            // manual swipes.
            @Override
            public void onPageSelected(int position) {
                page = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });



        listView = (ListView) findViewById(R.id.list_view);
        adapter = new RequestPartsListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {

           // Passes the clicked request to the detail screen, reading every parallel list at the
           // same index and turning its image list into a String array.
           Intent intent = new Intent (RequestPartsListActivity.this, RequestPartsDetailActivity.class);

            intent.putExtra("RPId", requestPartsIdList.get(index));
            intent.putExtra("RPBrand", requestPartsBrandList.get(index));
            intent.putExtra("RPModel", requestPartsModelList.get(index));
            intent.putExtra("RPName", requestPartsNameList.get(index));
            intent.putExtra("RPPhone", requestPartsPhoneList.get(index));
            intent.putExtra("RPCity", requestPartsCityList.get(index));
            intent.putExtra("RPState", requestPartsStateList.get(index));
            intent.putExtra("RPCountry", requestPartsCountryList.get(index));
            intent.putExtra("RPUser", requestPartsUserList.get(index));
            intent.putExtra("RPEmail", requestPartsEmailList.get(index));
            intent.putExtra("RPExpired", requestPartsExpiredList.get(index));
            intent.putExtra("RPDatetime", requestPartsDatetimeList.get(index));
            intent.putExtra("RPImageArray", requestPartsImageArrayList.get(index).toArray(new String[requestPartsImageArrayList.get(index).size()]));

                RequestPartsListActivity.this.startActivity(intent);

            }
        });

        // Example for the bottom check: with 10 rows and no header or footer, a last visible
        // position of 9 gives 9 >= 9, so a load is attempted.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Fires once scrolling stops with the last data row visible.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                        listView.getLastVisiblePosition() - listView.getHeaderViewsCount() -
                                listView.getFooterViewsCount() >= (adapter.getCount() - 1)) {

                    Log.e("Reach bottom", "reached");

                    // Skips the request after the last page was reached, and while a page is still
                    // loading (the spinner is on for the whole load).
                    if(recordPage != -1 && !swipeRefreshLayout.isRefreshing()) {
                        // The counter is raised before the call because searchRequest sends
                        // recordPage as it stands; onFailure, or a missing connection, lowers it
                        // back.
                        recordPage++;
                        searchRequest();
                    }

                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });


        // Initial load of page 1 with the intent's filters.
        searchRequest();

        delegate.isConnected(contentMain, RequestPartsListActivity.this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is created on the first resume and reused afterwards; onPause can depend on
        // it because onResume always runs before onPause.
        if (handler == null) {
            handler = new Handler();
        }
        // Starts the ad loop; the first change comes delay milliseconds after the screen resumes.
        handler.postDelayed(runnable, delay);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback breaks the self-reposting loop while the screen is not in the
        // foreground, and prevents a second loop from stacking when onResume posts again.
        handler.removeCallbacks(runnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything results in a menu with no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests page recordPage of recordLimit rows for the current filters and appends the results
     * to the parallel lists, leaving rows already loaded in place.
     */
    private void searchRequest() {

        // Without a connection no request is made, the page counter is put back, the spinner a pull
        // started is stopped and a snackbar is shown.
        if (Utility.isNetworkConnected(this)) {

            // Turning the spinner on before the call makes the bottom-scroll guard skip further
            // loads until onFinish turns it off.
            swipeRefreshLayout.setRefreshing(true);

            AsynRestClient.searchRequest(searchCountry, searchState, searchCity, searchVehicleBrand, recordPage, recordLimit, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is started
                    swipeRefreshLayout.setRefreshing(true);
                }

                @Override
                public void onFinish() {
                    // onFinish runs after both success and failure, so the spinner always stops
                    // here, however the request ends.
                    delegate.dismissProgressDialog();
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // called when response HTTP status is "200 OK"

                    String responseString = new String(responseBody);
                    // Only a JSON null value becomes "", not the letters null inside other text, so
                    // nulls read back as empty strings instead of the string "null" that getString
                    // would give.
                    responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");
                    // Collapses four quote marks in a row into two, so a spot where the
                    // replacement leaves doubled quotes is read as a single empty string.
                    responseString = responseString.replace("\"\"\"\"", "\"\"");

                    Log.e("Response", responseString);

                    try {

                        // The response must be an object holding a data array; if the array or any
                        // row field is missing, a JSONException is thrown, which is only printed,
                        // and the spinner still stops in onFinish.
                        JSONObject json = new JSONObject(responseString);

                        JSONArray requestPartsArray = json.getJSONArray("data");

                        for (int i = 0; i < requestPartsArray.length(); i++) {

                            JSONObject dataObject = (JSONObject) requestPartsArray.get(i);

                            // Each row adds exactly one entry to every list, always in this order,
                            // which keeps all the lists at the same length.
                            requestPartsIdList.add(dataObject.getString("id"));
                            requestPartsBrandList.add(dataObject.getString("brand"));
                            requestPartsModelList.add(dataObject.getString("model"));
                            requestPartsNameList.add(dataObject.getString("name"));
                            requestPartsPhoneList.add(dataObject.getString("phone"));
                            requestPartsCityList.add(dataObject.getString("city"));
                            requestPartsStateList.add(dataObject.getString("state"));
                            requestPartsCountryList.add(dataObject.getString("country"));
                            requestPartsUserList.add(dataObject.getString("user"));
                            requestPartsEmailList.add(dataObject.getString("email"));
                            requestPartsExpiredList.add(dataObject.getString("expired"));
                            requestPartsDatetimeList.add(dataObject.getString("dttm"));

                            // A null images value (turned into "" above) means the request has no
                            // images.
                            JSONObject imagesObject = dataObject.optJSONObject("images");
                            JSONArray imageDataArray = imagesObject == null ? new JSONArray() : imagesObject.getJSONArray("data");

                            ArrayList<String> requestImageList = new ArrayList<String>();

                            for(int j = 0; j < imageDataArray.length(); j++){

                                JSONObject imageObject = (JSONObject) imageDataArray.get(j);

                                requestImageList.add(imageObject.getString("image"));

                            }

                            requestPartsImageArrayList.add(requestImageList);

                        }

                        // The adapter is told about the change once per page, after all the rows
                        // in it have been appended.
                        adapter.notifyDataSetChanged();

                        // The no-result text depends on every row loaded so far, not on this page
                        // alone: an empty first page shows it, while an empty page 3 after 20 rows
                        // leaves it hidden.
                        if(requestPartsIdList.size() == 0){
                            noResultTextView.setVisibility(View.VISIBLE);
                        }else {
                            noResultTextView.setVisibility(View.GONE);
                        }

                        // an empty page means there is nothing more to load
                        if (requestPartsArray.length() == 0){
                            // From then on the scroll guard sends no more requests, until a pull
                            // sets the counter back to 1.
                            recordPage = -1;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    // The page was not loaded: the next bottom scroll asks for it again.
                    recordPage--;
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);

                }

            });

        } else {

            // The counter is put back exactly as after a failed load, so the same page is
            // requested again on the next bottom scroll.
            recordPage--;
            swipeRefreshLayout.setRefreshing(false);
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);

        }

    }


}
