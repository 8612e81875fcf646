/*
 * Runs the app's home screen: it wires taps on a search bar, twelve product-group tiles, contact
 * links and shortcut images to other screens, and shows two advertisement pagers plus a grid of
 * featured companies. onCreate builds the views with local defaults, then starts network requests
 * whose success callbacks refill parallel string lists and rebuild or notify the adapters; the
 * first slider request chains into the second. A Handler runnable, posted in onResume and removed
 * in onPause, advances both pagers every few seconds and shares its page counters with the
 * indicators' page listeners. On API 23 and above it also asks for camera, storage and phone-state
 * permissions and creates the app's storage folders only once all three are held.
 */
package my.com.calrotia.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidmads.updatehandler.app.UpdateHandler;
import androidmads.updatehandler.app.UpdateListener;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import my.com.calrotia.android.R;
import my.com.calrotia.android.adapter.AdvertisementPagerAdapter;
import my.com.calrotia.android.adapter.AdvertisementPagerSubAdapter;
import my.com.calrotia.android.adapter.CompanyGridAdapter;
import my.com.calrotia.android.data.AppDelegate;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.data.GridViewFullHeight;
import my.com.calrotia.android.data.Utility;
import my.com.calrotia.android.data.VerticalViewPager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
    public static final int PERMISSIONS_CAMERA = 1028;
    public static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1031;
    /**
     * Request code for the combined camera, storage and phone-state request made by
     * requestPermissions(); it is the only code that onRequestPermissionsResult acts on.
     */
    public static final int ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 1033;
    /**
     * Request code for the CALL_PHONE prompt from the two phone links. onRequestPermissionsResult
     * has no case for it, so a grant does not dial; the user taps the number again, and the check
     * then passes.
     */
    public final int REQUEST_CODE_CALL_PHONE_PERMISSIONS = 3;
    public AppDelegate delegate;
    public LinearLayout contentMain;
    /**
     * The four product-group lists are parallel: index i in each describes the same group, and box
     * i+1 reads index i. onCreate seeds only ids and names, so total and image stay empty until
     * retrieveProductGroup succeeds and replaces all four together.
     */
    public ArrayList<String> productGroupIdList = new ArrayList<String>();
    public ArrayList<String> productGroupNameList = new ArrayList<String>();
    public ArrayList<String> productGroupTotalList = new ArrayList<String>();
    public ArrayList<String> productGroupImageList = new ArrayList<String>();
    /**
     * Both adapters are built once in onCreate and built again after their slider data arrives, so
     * these fields always point at the adapter the pager currently holds, which the runnable's
     * page-count checks rely on.
     */
    public AdvertisementPagerAdapter pagerAdapter;
    public AdvertisementPagerSubAdapter pagerAdapter2;
    /**
     * Tile N opens the product group at list index N-1, guarded by the list's size, and
     * retrieveProductGroup loads the group image for entry N-1 into it.
     */
    public ImageView box1ImageView;
    public ImageView box2ImageView;
    public ImageView box3ImageView;
    public ImageView box4ImageView;
    public ImageView box5ImageView;
    public ImageView box6ImageView;
    public ImageView box7ImageView;
    public ImageView box8ImageView;
    public ImageView box9ImageView;
    public ImageView box10ImageView;
    public ImageView box11ImageView;
    public ImageView box12ImageView;
    public ImageButton navigationBarRightButton;
    public LinearLayout navigationBarSearch;
    public EditText navigationBarSearchEditText;
    public TextView phone1TextView;
    public TextView phone2TextView;
    public TextView emailTextView;
    public LinearLayout joinUsLayout;
    public ImageView requestPartsLayout;
    public ImageView searchSparePartsLayout;
    /**
     * The grid's item position is used directly as an index into featureCompanyIdList when a cell
     * is tapped.
     */
    public GridViewFullHeight gridView;
    public CompanyGridAdapter gridAdapter;
    public ViewPager pager;
    public VerticalViewPager pager2;
    /**
     * Both indicators take over their pager's page-change events, so the page listeners in
     * onCreate are set on the indicators rather than on the pagers.
     */
    public PageIndicator mIndicator, mIndicator2;
    /**
     * The five slider-1 lists are parallel, one entry per advertisement, and are cleared and
     * refilled only by retrieveSlider1Image. Being public static, they outlive any single
     * HomeActivity and can be read from other classes without a reference to this activity.
     */
    public static ArrayList<String> slider1BigImageLinkList = new ArrayList<>();
    public static ArrayList<String> slider1BigImageList = new ArrayList<>();
    public static ArrayList<String> slider1SmallImageLinkList = new ArrayList<>();
    public static ArrayList<String> slider1SmallImageList = new ArrayList<>();
    public static ArrayList<String> slider1CompanyIdList = new ArrayList<>();
    /**
     * Same layout as the slider-1 lists, filled only by retrieveSlider2Image, which runs after
     * slider 1 has loaded.
     */
    public static ArrayList<String> slider2BigImageLinkList = new ArrayList<>();
    public static ArrayList<String> slider2BigImageList = new ArrayList<>();
    public static ArrayList<String> slider2SmallImageLinkList = new ArrayList<>();
    public static ArrayList<String> slider2SmallImageList = new ArrayList<>();
    public static ArrayList<String> slider2CompanyIdList = new ArrayList<>();
    /**
     * Created lazily in onResume on the main thread, so the runnable it posts runs on the UI
     * thread and may move the pagers.
     */
    private Handler handler;
    /**
     * Milliseconds between automatic page turns; also the wait before the first turn after each
     * onResume, so five seconds in both cases.
     */
    private int delay = 5000;
    /**
     * Current page of each pager. The runnable advances them and the indicators' onPageSelected
     * overwrites them, so after a manual swipe the automatic turn continues from the page the user
     * chose.
     */
    private int page = 0;
    private int page2 = 0;
    private ScrollView scrollView;
    public boolean isCalled = false;
    /**
     * Auto-advances both sliders, one page per tick, every delay ms. Each counter goes back to 0
     * after its adapter's last page. The runnable posts itself again at the end, so it keeps
     * running until onPause removes it.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            // Worked example: with 4 ads getCount()-1 is 3, so page 3 wraps to 0 and page 1
            // becomes 2. With an empty adapter the bound is -1, page 0 is already >= -1, and it
            // stays 0.
            if (page >= pagerAdapter.getCount() - 1) {
                page = 0;
            } else {
                page++;
            }
            pager.setCurrentItem(page, true);

            if (page2 >= pagerAdapter2.getCount() - 1) {
                page2 = 0;
            } else {
                page2++;
            }
            pager2.setCurrentItem(page2, true);
            // Reposting here is what keeps the loop alive; each onPause removes the pending post,
            // and each onResume schedules exactly one new one, so pause and resume pairs do not
            // stack ticks.
            handler.postDelayed(this, delay);
        }
    };
    /**
     * The nine feature lists are parallel, one entry per featured company, cleared and refilled
     * together by retrieveFeatureCompany; the grid tap uses featureCompanyIdList at the tapped
     * position.
     */
    public ArrayList<String> featureIdList = new ArrayList<String>();
    public ArrayList<String> featureCompanyIdList = new ArrayList<String>();
    public ArrayList<String> featureOrderNoList = new ArrayList<String>();
    public ArrayList<String> featureImageList = new ArrayList<String>();
    public ArrayList<String> featureStartDateList = new ArrayList<String>();
    public ArrayList<String> featureEndDateList = new ArrayList<String>();
    public ArrayList<String> featureCompanyNameList = new ArrayList<String>();
    public ArrayList<String> featureNoPromoList = new ArrayList<String>();
    public ArrayList<String> featureProductAvailableList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the application class to be AppDelegate; any other Application type
        // makes this throw ClassCastException before the layout is set.
        delegate = (AppDelegate) getApplication();
        // The layout must be inflated before any findViewById below, or every lookup returns null
        // and the listener calls fail.
        setContentView(R.layout.activity_home);

        contentMain = (LinearLayout) findViewById(R.id.content_main);
        scrollView = (ScrollView) findViewById(R.id.scrollview);

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
            }
        });

        // The search container and the search field do the same thing: open SearchCompanyActivity
        // when a network is available, otherwise show the no-connection snackbar on contentMain.
        navigationBarSearch = (LinearLayout) findViewById(R.id.navigation_bar_search);
        navigationBarSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utility.isNetworkConnected(HomeActivity.this)) {
                    Intent intent = new Intent(HomeActivity.this, SearchCompanyActivity.class);
                    HomeActivity.this.startActivity(intent);
                } else {
                    delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
                }
            }
        });

        navigationBarSearchEditText = (EditText) findViewById(R.id.search_edittext);
        navigationBarSearchEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utility.isNetworkConnected(HomeActivity.this)) {
                    Intent intent = new Intent(HomeActivity.this, SearchCompanyActivity.class);
                    HomeActivity.this.startActivity(intent);
                } else {
                    delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
                }
            }
        });
        // With focus turned off, a single tap goes straight to the click listener above instead of
        // first focusing the field for typing, so the field acts as a button that opens the search
        // screen.
        navigationBarSearchEditText.setFocusable(false);
        navigationBarSearchEditText.setHint("Search Company");

        navigationBarRightButton = (ImageButton) findViewById(R.id.navigation_bar_search_right_button);
        navigationBarRightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        navigationBarRightButton.setImageResource(R.drawable.more_icon);

        // Seeds the twelve tiles with local ids box_1 to box_12 and fixed names so the tiles open
        // a group even before, or without, a server reply. A successful retrieveProductGroup
        // clears these and puts the server's ids and names in their place.
        productGroupIdList.clear();
        productGroupNameList.clear();
        productGroupIdList.add("box_1");
        productGroupNameList.add("Oil & Lubricant");
        productGroupIdList.add("box_2");
        productGroupNameList.add("Filter");
        productGroupIdList.add("box_3");
        productGroupNameList.add("Wiper");
        productGroupIdList.add("box_4");
        productGroupNameList.add("Battery & Plug");
        productGroupIdList.add("box_5");
        productGroupNameList.add("Tyre & Brake");
        productGroupIdList.add("box_6");
        productGroupNameList.add("Absorber & Suspension");
        productGroupIdList.add("box_7");
        productGroupNameList.add("Lighting & Electrical");
        productGroupIdList.add("box_8");
        productGroupNameList.add("Body Parts");
        productGroupIdList.add("box_9");
        productGroupNameList.add("Engine Parts");
        productGroupIdList.add("box_10");
        productGroupNameList.add("Car Care");
        productGroupIdList.add("box_11");
        productGroupNameList.add("Accessories & Tools");
        productGroupIdList.add("box_12");
        productGroupNameList.add("Other Parts");

        box1ImageView = (ImageView) findViewById(R.id.box_1_imageview);
        box1ImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size guard keeps get(0) from throwing once retrieveProductGroup has cleared
                // the list; for example, if the server returns 9 groups, taps on tiles 10 to 12 do
                // nothing.
                if (productGroupIdList.size() > 0) {
                    // Tiles 1 and 2 pass only the group id and name; tiles 3 to 12 also pass five
                    // empty search extras to the same screen.
                    Intent intent = new Intent(HomeActivity.this, ProductGroupListActivity.class);
                    intent.putExtra("ProductGroupId", productGroupIdList.get(0));
                    intent.putExtra("ProductGroupName", productGroupNameList.get(0));
                    HomeActivity.this.startActivity(intent);
                }
            }
        });
        box2ImageView = (ImageView) findViewById(R.id.box_2_imageview);
        box2ImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productGroupIdList.size() > 1) {
                    Intent intent = new Intent(HomeActivity.this, ProductGroupListActivity.class);
                    intent.putExtra("ProductGroupId", productGroupIdList.get(1));
                    intent.putExtra("ProductGroupName", productGroupNameList.get(1));
                    HomeActivity.this.startActivity(intent);
                }
            }
        });
        box3ImageView = (ImageView) findViewById(R.id.box_3_imageview);
        box3ImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productGroupIdList.size() > 2) {
                    Intent intent = new Intent(HomeActivity.this, ProductGroupListActivity.class);
                    intent.putExtra("ProductGroupId", productGroupIdList.get(2));
                    intent.putExtra("ProductGroupName", productGroupNameList.get(2));
                    intent.putExtra("SearchDescription", "");
                    intent.putExtra("SearchVehicleBrand", "");
                    intent.putExtra("SearchVehicleModel", "");
                    intent.putExtra("SearchProductBrand", "");
                    intent.putExtra("SearchMainProduct", "");
                    HomeActivity.this.startActivity(intent);
                }
            }
        });
        box4ImageView = (ImageView) findViewById(R.id.box_4_imageview);
        box4ImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productGroupIdList.size() > 3) {
                    Intent intent = new Intent(HomeActivity.this, ProductGroupListActivity.class);
                    intent.putExtra("ProductGroupId", productGroupIdList.get(3));
                    intent.putExtra("ProductGroupName", productGroupNameList.get(3));
                    intent.putExtra("SearchDescription", "");
                    intent.putExtra("SearchVehicleBrand", "");
                    intent.putExtra("SearchVehicleModel", "");
                    intent.putExtra("SearchProductBrand", "");
                    intent.putExtra("SearchMainProduct", "");
                    HomeActivity.this.startActivity(intent);
                }
            }
        });
        box5ImageView = (ImageView) findViewById(R.id.box_5_imageview);
        box5ImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productGroupIdList.size() > 4) {
                    Intent intent = new Intent(HomeActivity.this, ProductGroupListActivity.class);
                    intent.putExtra("ProductGroupId", productGroupIdList.get(4));
                    intent.putExtra("ProductGroupName", productGroupNameList.get(4));
                    intent.putExtra("SearchDescription", "");
                    intent.putExtra("SearchVehicleBrand", "");
                    intent.putExtra("SearchVehicleModel", "");
                    intent.putExtra("SearchProductBrand", "");
                    intent.putExtra("SearchMainProduct", "");
                    HomeActivity.this.startActivity(intent);
                }
            }
        });
        box6ImageView = (ImageView) findViewById(R.id.box_6_imageview);
        box6ImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productGroupIdList.size() > 5) {
                    Intent intent = new Intent(HomeActivity.this, ProductGroupListActivity.class);
                    intent.putExtra("ProductGroupId", productGroupIdList.get(5));
                    intent.putExtra("ProductGroupName", productGroupNameList.get(5));
                    intent.putExtra("SearchDescription", "");
                    intent.putExtra("SearchVehicleBrand", "");
                    intent.putExtra("SearchVehicleModel", "");
                    intent.putExtra("SearchProductBrand", "");
                    intent.putExtra("SearchMainProduct", "");
                    HomeActivity.this.startActivity(intent);
                }
            }
        });
        box7ImageView = (ImageView) findViewById(R.id.box_7_imageview);
        box7ImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productGroupIdList.size() > 6) {
                    Intent intent = new Intent(HomeActivity.this, ProductGroupListActivity.class);
                    intent.putExtra("ProductGroupId", productGroupIdList.get(6));
                    intent.putExtra("ProductGroupName", productGroupNameList.get(6));
                    intent.putExtra("SearchDescription", "");
                    intent.putExtra("SearchVehicleBrand", "");
                    intent.putExtra("SearchVehicleModel", "");
                    intent.putExtra("SearchProductBrand", "");
                    intent.putExtra("SearchMainProduct", "");
                    HomeActivity.this.startActivity(intent);
                }
            }
        });
        box8ImageView = (ImageView) findViewById(R.id.box_8_imageview);
        box8ImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productGroupIdList.size() > 7) {
                    Intent intent = new Intent(HomeActivity.this, ProductGroupListActivity.class);
                    intent.putExtra("ProductGroupId", productGroupIdList.get(7));
                    intent.putExtra("ProductGroupName", productGroupNameList.get(7));
                    intent.putExtra("SearchDescription", "");
                    intent.putExtra("SearchVehicleBrand", "");
                    intent.putExtra("SearchVehicleModel", "");
                    intent.putExtra("SearchProductBrand", "");
                    intent.putExtra("SearchMainProduct", "");
                    HomeActivity.this.startActivity(intent);
                }
            }
        });
        box9ImageView = (ImageView) findViewById(R.id.box_9_imageview);
        box9ImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productGroupIdList.size() > 8) {
                    Intent intent = new Intent(HomeActivity.this, ProductGroupListActivity.class);
                    intent.putExtra("ProductGroupId", productGroupIdList.get(8));
                    intent.putExtra("ProductGroupName", productGroupNameList.get(8));
                    intent.putExtra("SearchDescription", "");
                    intent.putExtra("SearchVehicleBrand", "");
                    intent.putExtra("SearchVehicleModel", "");
                    intent.putExtra("SearchProductBrand", "");
                    intent.putExtra("SearchMainProduct", "");
                    HomeActivity.this.startActivity(intent);
                }
            }
        });
        box10ImageView = (ImageView) findViewById(R.id.box_10_imageview);
        box10ImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productGroupIdList.size() > 9) {
                    Intent intent = new Intent(HomeActivity.this, ProductGroupListActivity.class);
                    intent.putExtra("ProductGroupId", productGroupIdList.get(9));
                    intent.putExtra("SearchDescription", "");
                    intent.putExtra("SearchVehicleBrand", "");
                    intent.putExtra("SearchVehicleModel", "");
                    intent.putExtra("SearchProductBrand", "");
                    intent.putExtra("SearchMainProduct", "");
                    // Intent extras are keyed, so putting the name after the search extras here
                    // gives the same intent as the other tiles.
                    intent.putExtra("ProductGroupName", productGroupNameList.get(9));
                    HomeActivity.this.startActivity(intent);
                }
            }
        });
        box11ImageView = (ImageView) findViewById(R.id.box_11_imageview);
        box11ImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productGroupIdList.size() > 10) {
                    Intent intent = new Intent(HomeActivity.this, ProductGroupListActivity.class);
                    intent.putExtra("ProductGroupId", productGroupIdList.get(10));
                    intent.putExtra("ProductGroupName", productGroupNameList.get(10));
                    intent.putExtra("SearchDescription", "");
                    intent.putExtra("SearchVehicleBrand", "");
                    intent.putExtra("SearchVehicleModel", "");
                    intent.putExtra("SearchProductBrand", "");
                    intent.putExtra("SearchMainProduct", "");
                    HomeActivity.this.startActivity(intent);
                }
            }
        });
        box12ImageView = (ImageView) findViewById(R.id.box_12_imageview);
        box12ImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productGroupIdList.size() > 11) {
                    Intent intent = new Intent(HomeActivity.this, ProductGroupListActivity.class);
                    intent.putExtra("ProductGroupId", productGroupIdList.get(11));
                    intent.putExtra("ProductGroupName", productGroupNameList.get(11));
                    intent.putExtra("SearchDescription", "");
                    intent.putExtra("SearchVehicleBrand", "");
                    intent.putExtra("SearchVehicleModel", "");
                    intent.putExtra("SearchProductBrand", "");
                    intent.putExtra("SearchMainProduct", "");
                    HomeActivity.this.startActivity(intent);
                }
            }
        });

        // The first adapter is built from whatever the static slider lists hold now, which is
        // empty on a first launch or the previous data on a later one; retrieveSlider1Image
        // replaces it once fresh data arrives.
        FragmentManager fm = getSupportFragmentManager();
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new AdvertisementPagerAdapter(fm, 1);
        pager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so automatic turns do not
        // recreate fragments each time.
        pager.setOffscreenPageLimit(3);

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(pager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Syncs the runnable's counter with pages the user selects, so the next tick moves
                // on from here rather than from the old position.
                page = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        phone1TextView = (TextView) findViewById(R.id.phone1_textview);
        phone1TextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23 the permission is checked at run time: if it is missing, the system
                // prompt is shown and nothing is dialled on this tap; if it is held, the dialler
                // opens. Below 23 the permission comes with installation, so the dialler opens
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //ask for permission; for 23+
                    if (ContextCompat.checkSelfPermission(HomeActivity.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        //not granted
                        requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_CODE_CALL_PHONE_PERMISSIONS);

                    } else {
                        String number = "+15555550101";
                        // ACTION_DIAL opens the dialler with the number filled in; the call starts
                        // only when the user presses call there.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                        startActivity(intent);
                    }
                    return;
                } else {
                    String number = "+15555550101";
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                    startActivity(intent);
                }
            }
        });
        phone2TextView = (TextView) findViewById(R.id.phone2_textview);
        phone2TextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //ask for permission; for 23+
                    if (ContextCompat.checkSelfPermission(HomeActivity.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        //not granted
                        requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_CODE_CALL_PHONE_PERMISSIONS);

                    } else {
                        // Same flow as the first phone link, with the second number and the same
                        // request code.
                        String number = "+15555550102";
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                        startActivity(intent);
                    }
                    return;
                } else {
                    String number = "+15555550102";
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                    startActivity(intent);
                }
            }
        });
        emailTextView = (TextView) findViewById(R.id.email_textview);
        emailTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI matches only apps that handle email, and the
                // chooser lets the user pick one; subject and body start empty.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@shop.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });
        // Registration needs the network, so the tap checks connectivity first and otherwise shows
        // the no-connection snackbar.
        joinUsLayout = (LinearLayout) findViewById(R.id.join_us_layout);
        joinUsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utility.isNetworkConnected(HomeActivity.this)) {
                    Intent intent = new Intent(HomeActivity.this, CompanyRegistrationActivity.class);
                    HomeActivity.this.startActivity(intent);
                } else {
                    delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
                }
            }
        });
        requestPartsLayout = (ImageView) findViewById(R.id.request_parts_layout);
        requestPartsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utility.isNetworkConnected(HomeActivity.this)) {
                    // Opens the request-parts list with empty filters, except SearchCountry, which
                    // is always "1".
                    Intent intent = new Intent(HomeActivity.this, RequestPartsListActivity.class);
                    intent.putExtra("SearchName", "");
                    intent.putExtra("SearchCountry", "1");
                    intent.putExtra("SearchState", "");
                    intent.putExtra("SearchCity", "");
                    intent.putExtra("SearchVehicleBrand", "");
                    HomeActivity.this.startActivity(intent);
                } else {
                    delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
                }
            }
        });
        searchSparePartsLayout = (ImageView) findViewById(R.id.search_spare_parts_layout);
        searchSparePartsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utility.isNetworkConnected(HomeActivity.this)) {
                    Intent intent = new Intent(HomeActivity.this, SearchSparePartsActivity.class);
                    HomeActivity.this.startActivity(intent);
                } else {
                    delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
                }
            }
        });

        // The second advertisement area is a vertical pager with its own adapter, indicator and
        // counter, page2, driven by the same runnable.
        pager2 = (VerticalViewPager) findViewById(R.id.pager_2);
        pagerAdapter2 = new AdvertisementPagerSubAdapter(fm, 0);
        pager2.setAdapter(pagerAdapter2);
        pager2.setOffscreenPageLimit(3);

        mIndicator2 = (CirclePageIndicator) findViewById(R.id.indicator_2);
        mIndicator2.setViewPager(pager2);
        mIndicator2.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                page2 = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // On API 23 and above, requestPermissions() creates the folders at once only if all three
        // permissions are already held; otherwise creation waits for the result callback. Below 23
        // the permissions are held from installation, so the folders are made now. The parent
        // appPath folder is created before tempFolder, which sits inside it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();
        } else {
            delegate.createDirectoryIfNotExist(Environment.getExternalStorageDirectory().toString() + delegate.appPath);
            delegate.createDirectoryIfNotExist(Environment.getExternalStorageDirectory().toString() + delegate.appPath + delegate.tempFolder);
        }

        gridView = (GridViewFullHeight) findViewById(R.id.company_grid_view);
        gridAdapter = new CompanyGridAdapter(HomeActivity.this);
        gridView.setAdapter(gridAdapter);
        // position indexes featureCompanyIdList, which is filled by retrieveFeatureCompany.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(HomeActivity.this, CompanyDetailActivity.class);
                intent.putExtra("CompanyId", featureCompanyIdList.get(position));
                HomeActivity.this.startActivity(intent);
            }
        });

        // Starts the slider chain: slider 2 is requested only from slider 1's success callback, so
        // if slider 1 fails or cannot be parsed, slider 2 keeps its previous data.
        retrieveSlider1Image();

        //Update
        try {
            // Any exception from the update check is caught and ignored, so it cannot stop the
            // rest of onCreate.
            UpdateHandler updateHandler = new UpdateHandler(this);
            updateHandler.start();
            updateHandler.setCount(1);
            updateHandler.setWhatsNew(true);
            updateHandler.showDefaultAlert(true); //Show Default Alert
            updateHandler.setOnUpdateListener(new UpdateListener() {
                @Override
                public void onUpdateFound(boolean found, String version) {
                    Log.v("Update", String.valueOf(found));
                    Log.v("Update", version);
                    // Print new update details.
                }
            });
        } catch (Exception ex) {
        }

        gridView.setFocusable(false);

        // The two requests run at the same time and their replies may arrive in either order; each
        // callback fills its own lists and then notifies gridAdapter.
        retrieveFeatureCompany();
        retrieveProductGroup();

        // check for updated display name and notify server if needed
        SharedPreferences prefs = getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
        boolean isUpdated = prefs.getBoolean(getResources().getString(R.string.param_update_username), false);
        if (!isUpdated) {
            updateUsername();
        }

        delegate.isConnected(contentMain, this);
    }

    ///For permission
    public boolean requestPermissions() {
        ArrayList<String> arrPerm = new ArrayList<>();
        boolean hasPermission = true;

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            arrPerm.add(android.Manifest.permission.CAMERA);
        }
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            arrPerm.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            arrPerm.add(android.Manifest.permission.READ_PHONE_STATE);
        }

        if (arrPerm.size() > 0) {
            // Sizing the array to the list lets toArray fill it in place rather than allocate a
            // new one.
            String[] permission = new String[arrPerm.size()];
            permission = arrPerm.toArray(permission);

            ActivityCompat.requestPermissions(this, permission, ASK_MULTIPLE_PERMISSION_REQUEST_CODE);
            hasPermission = false;
        } else {
            delegate.createDirectoryIfNotExist(Environment.getExternalStorageDirectory().toString() + delegate.appPath);
            delegate.createDirectoryIfNotExist(Environment.getExternalStorageDirectory().toString() + delegate.appPath + delegate.tempFolder);
        }

        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the combined request is handled; the CALL_PHONE code falls through the switch with
        // no effect.
        switch (requestCode) {
            case ASK_MULTIPLE_PERMISSION_REQUEST_CODE:
                // An empty result array means the prompt was cancelled rather than answered, which
                // leads to the dialog in the else branch.
                if (grantResults.length > 0) {
                    int granted = 0;
                    boolean deniedForGood = false;
                    // permissions and grantResults line up by index, so each result is matched to
                    // its own permission name before it is counted.
                    for (int i = 0; i < grantResults.length; i++) {
                        String permission = permissions[i];
                        if (android.Manifest.permission.CAMERA.equals(permission) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                            granted++;
                        if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                            granted++;
                        if (android.Manifest.permission.READ_PHONE_STATE.equals(permission) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                            granted++;
                        // A denial with no rationale to show is final ("don't ask again"): asking
                        // again would be refused at once.
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                            deniedForGood = true;
                    }
                    // granted counts only grants in this reply, so it can reach 3 only when all
                    // three were asked for. If camera was granted earlier, only two are asked and
                    // granted maxes at 2; the else branch then calls requestPermissions(), which
                    // now finds nothing missing and creates the folders itself.
                    if (granted == 3) {
                        // Permission Granted
                        delegate.createDirectoryIfNotExist(Environment.getExternalStorageDirectory().toString() + delegate.appPath);
                        delegate.createDirectoryIfNotExist(Environment.getExternalStorageDirectory().toString() + delegate.appPath + delegate.tempFolder);
                    } else if (!deniedForGood) {
                        // This asks again for every permission still denied, as long as the user
                        // can still be asked. After a denial for good, Home goes on without them.
                        requestPermissions();
                    }
                } else {
                    // Tapping OK asks again for the missing permissions, and Cancel closes the
                    // home screen with finish().
                    showDialogOK("Unable to use camera and write to external storage",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            requestPermissions();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // quit the app
                                            finish();
                                            break;
                                    }
                                }
                            });
                }
                break;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(HomeActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler survives pause and resume cycles, so it is created only on the first resume
        // and reused after that.
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(runnable, delay);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes every pending post of the runnable, which stops the automatic turns while the
        // screen is not in front; onResume always runs before this, so handler is set by then.
        handler.removeCallbacks(runnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offline, nothing is requested and no message is shown, unlike the product-group and feature
     * requests. The loopj handler is created on the main thread here, so its callbacks run there
     * and may touch the pager directly.
     */
    private void retrieveSlider1Image() {
        if (Utility.isNetworkConnected(this)) {
            AsynRestClient.retrieveSlider1Image(new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Decodes the body with the platform default charset before the null clean-up.
                    String response = new String(responseBody);
                    // Turns every JSON null into an empty string so getString() below yields ""
                    // instead of the text "null". For example {"company_id":null} becomes
                    // {"company_id":""}. The second replace then repairs a value that was the
                    // quoted word "null": "null" first becomes """" and is then collapsed back to
                    // "". Only a null value is replaced, not the letters null inside other text.
                    response = response.replaceAll(Utility.JSON_NULL, "\"\"");
                    response = response.replace("\"\"\"\"", "\"\"");
                    Log.e("Response", response);

                    // The lists are cleared before parsing, so a reply that fails to parse leaves
                    // them empty or holding only the entries read before the error.
                    slider1BigImageLinkList.clear();
                    slider1BigImageList.clear();
                    slider1SmallImageLinkList.clear();
                    slider1SmallImageList.clear();
                    slider1CompanyIdList.clear();

                    try {
                        // A missing data key or a missing field in any item throws, skipping the
                        // adapter rebuild and the slider-2 request; the broad catch only prints
                        // the trace.
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);

                            slider1BigImageLinkList.add(obj.getString("big_image_link"));
                            slider1BigImageList.add(obj.getString("big_image"));
                            slider1SmallImageLinkList.add(obj.getString("small_image_link"));
                            slider1SmallImageList.add(obj.getString("small_image"));
                            slider1CompanyIdList.add(obj.getString("company_id"));
                        }

                        // A new adapter set on the pager makes it rebuild its pages for the
                        // freshly filled lists; reusing the old one would keep pages created from
                        // the earlier data.
                        FragmentManager fm = getSupportFragmentManager();
                        pagerAdapter = new AdvertisementPagerAdapter(fm, 1);
                        pager.setAdapter(pagerAdapter);
                        pagerAdapter.notifyDataSetChanged();

                        // Chained here so slider 2 is fetched only after slider 1 has loaded and
                        // its adapter has been replaced.
                        retrieveSlider2Image();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                }
            });
        }
    }

    /**
     * Same pattern as slider 1 for the vertical pager and the slider-2 lists, and the last step of
     * the chain.
     */
    private void retrieveSlider2Image() {
        if (Utility.isNetworkConnected(this)) {
            AsynRestClient.retrieveSlider2Image(new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Same null clean-up as retrieveSlider1Image, so missing values read as empty
                    // strings.
                    String response = new String(responseBody);
                    response = response.replaceAll(Utility.JSON_NULL, "\"\"");
                    response = response.replace("\"\"\"\"", "\"\"");
                    Log.e("Response", response);

                    slider2BigImageLinkList.clear();
                    slider2BigImageList.clear();
                    slider2SmallImageLinkList.clear();
                    slider2SmallImageList.clear();
                    slider2CompanyIdList.clear();

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);

                            slider2BigImageLinkList.add(obj.getString("big_image_link"));
                            slider2BigImageList.add(obj.getString("big_image"));
                            slider2SmallImageLinkList.add(obj.getString("small_image_link"));
                            slider2SmallImageList.add(obj.getString("small_image"));
                            slider2CompanyIdList.add(obj.getString("company_id"));
                        }

                        FragmentManager fm = getSupportFragmentManager();
                        // Replacing pagerAdapter2 also changes the page count the runnable wraps
                        // on, so page2 may point past the end until the next tick wraps it to 0.
                        pagerAdapter2 = new AdvertisementPagerSubAdapter(fm, 0);
                        pager2.setAdapter(pagerAdapter2);
                        pagerAdapter2.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                }
            });
        }
    }

    /**
     * Sends the stored token, or an empty string when none is saved. A successful reply replaces
     * the four group lists and loads images into the tiles by index. Offline, a snackbar is shown
     * and the tiles keep their local ids and names with no images.
     */
    private void retrieveProductGroup() {
        if (Utility.isNetworkConnected(this)) {
            SharedPreferences prefs = getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
            String token = prefs.getString(getResources().getString(R.string.param_token), "");

            AsynRestClient.retrieveProductGroup(token, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // Initiated the request
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Successfully got a response
                    String response = new String(responseBody);
                    response = response.replaceAll(Utility.JSON_NULL, "\"\"");
                    response = response.replace("\"\"\"\"", "\"\"");
                    Log.e("Response product Group", response);

                    // Cleared before parsing, so the tiles' size guards decide which tiles still
                    // respond: a reply with 9 groups makes tiles 10 to 12 ignore taps.
                    productGroupIdList.clear();
                    productGroupNameList.clear();
                    productGroupTotalList.clear();
                    productGroupImageList.clear();

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);

                            productGroupIdList.add(obj.getString("id"));
                            productGroupNameList.add(obj.getString("name"));
                            productGroupTotalList.add(obj.getString("total"));
                            productGroupImageList.add(obj.getString("image"));

                            // Entry i goes to tile i+1, so only the first twelve entries get an
                            // image; later entries are still added to the lists but shown nowhere.
                            if (i == 0) {
                                // The image URL is productGroupUrl joined with the image name from
                                // the reply; if the load fails, the tile shows default_image.
                                Glide.with(HomeActivity.this)
                                        .load(AsynRestClient.productGroupUrl + obj.getString("image"))
                                        .error(R.drawable.default_image)
                                        .into(box1ImageView);
                            } else if (i == 1) {
                                Glide.with(HomeActivity.this)
                                        .load(AsynRestClient.productGroupUrl + obj.getString("image"))
                                        .error(R.drawable.default_image)
                                        .into(box2ImageView);
                            } else if (i == 2) {
                                Glide.with(HomeActivity.this)
                                        .load(AsynRestClient.productGroupUrl + obj.getString("image"))
                                        .error(R.drawable.default_image)
                                        .into(box3ImageView);
                            } else if (i == 3) {
                                Glide.with(HomeActivity.this)
                                        .load(AsynRestClient.productGroupUrl + obj.getString("image"))
                                        .error(R.drawable.default_image)
                                        .into(box4ImageView);
                            } else if (i == 4) {
                                Glide.with(HomeActivity.this)
                                        .load(AsynRestClient.productGroupUrl + obj.getString("image"))
                                        .error(R.drawable.default_image)
                                        .into(box5ImageView);
                            } else if (i == 5) {
                                Glide.with(HomeActivity.this)
                                        .load(AsynRestClient.productGroupUrl + obj.getString("image"))
                                        .error(R.drawable.default_image)
                                        .into(box6ImageView);
                            } else if (i == 6) {
                                Glide.with(HomeActivity.this)
                                        .load(AsynRestClient.productGroupUrl + obj.getString("image"))
                                        .error(R.drawable.default_image)
                                        .into(box7ImageView);
                            } else if (i == 7) {
                                Glide.with(HomeActivity.this)
                                        .load(AsynRestClient.productGroupUrl + obj.getString("image"))
                                        .error(R.drawable.default_image)
                                        .into(box8ImageView);
                            } else if (i == 8) {
                                Glide.with(HomeActivity.this)
                                        .load(AsynRestClient.productGroupUrl + obj.getString("image"))
                                        .error(R.drawable.default_image)
                                        .into(box9ImageView);
                            } else if (i == 9) {
                                Glide.with(HomeActivity.this)
                                        .load(AsynRestClient.productGroupUrl + obj.getString("image"))
                                        .error(R.drawable.default_image)
                                        .into(box10ImageView);
                            } else if (i == 10) {
                                Glide.with(HomeActivity.this)
                                        .load(AsynRestClient.productGroupUrl + obj.getString("image"))
                                        .error(R.drawable.default_image)
                                        .into(box11ImageView);
                            } else if (i == 11) {
                                Glide.with(HomeActivity.this)
                                        .load(AsynRestClient.productGroupUrl + obj.getString("image"))
                                        .error(R.drawable.default_image)
                                        .into(box12ImageView);
                            }
                        }

                        // Called after the loop so the grid redraws once, not once per entry.
                        gridAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Response failed :(
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        } else {
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }

    /**
     * Runs without a network check, sending the saved token and display name (empty strings when
     * not saved). Failures are silent, and the flag stays unset, so the call is retried on the
     * next onCreate.
     */
    private void updateUsername() {
        SharedPreferences prefs = getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
        String token = prefs.getString(getResources().getString(R.string.param_token), "");
        String name = prefs.getString(getResources().getString(R.string.param_name), "");

        AsynRestClient.updateUsername(token, name, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Initiated the request
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                response = response.replaceAll(Utility.JSON_NULL, "\"\"");
                response = response.replace("\"\"\"\"", "\"\"");
                Log.e("Response Update Name", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws JSONException when the reply has no status key; that case
                    // is only logged and the flag stays unset.
                    String status = jsonObject.getString("status");

                    // Any status other than the string "0" counts as success and sets the flag, so
                    // later launches skip this call.
                    if (!status.equals("0")) {
                        // set flag to remember display name is updated so we don't need to update it anymore
                        SharedPreferences prefs = getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(getResources().getString(R.string.param_update_username), true);
                        // apply() writes the flag in the background and does not wait for the
                        // disk.
                        editor.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });
    }

    /**
     * Offline shows the no-connection snackbar and leaves the feature lists as they were. A
     * successful reply replaces all nine lists, and the grid is then notified to redraw from them.
     */
    private void retrieveFeatureCompany() {
        if (Utility.isNetworkConnected(this)) {
            SharedPreferences prefs = getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
            String token = prefs.getString(getResources().getString(R.string.param_token), "");

            AsynRestClient.retrieveFeatureCompany(token, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // Initiated the request
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Successfully got a response
                    String response = new String(responseBody);
                    response = response.replaceAll(Utility.JSON_NULL, "\"\"");
                    response = response.replace("\"\"\"\"", "\"\"");
                    Log.e("Response feature", response);

                    // All nine lists are cleared together before parsing so they stay the same
                    // length; a parse error partway can still leave earlier lists one entry longer
                    // than later ones for the failed item.
                    featureIdList.clear();
                    featureCompanyIdList.clear();
                    featureOrderNoList.clear();
                    featureImageList.clear();
                    featureStartDateList.clear();
                    featureEndDateList.clear();
                    featureCompanyNameList.clear();
                    featureNoPromoList.clear();
                    featureProductAvailableList.clear();

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);

                            featureIdList.add(obj.getString("id"));
                            featureCompanyIdList.add(obj.getString("company_id"));
                            featureOrderNoList.add(obj.getString("order_no"));
                            featureImageList.add(obj.getString("image"));
                            featureStartDateList.add(obj.getString("strdate"));
                            featureEndDateList.add(obj.getString("enddate"));
                            featureCompanyNameList.add(obj.getString("company"));
                            featureNoPromoList.add(obj.getString("no_promo"));
                            featureProductAvailableList.add(obj.getString("product_available"));
                        }

                        // Only reached when every item parsed, so after a parse error the grid
                        // keeps showing the data from before the clear until something else
                        // redraws it.
                        gridAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Response failed :(
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        } else {
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }
}
