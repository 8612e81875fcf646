/*
 * Shows the detail of one spare part: onCreate reads the product id and an "Ignore" flag from the
 * launching intent, wires the navigation bar and two tab headers, then asks the REST client for
 * the part's detail. A successful response is parsed into public string fields and four parallel
 * image lists, and only then is the information tab's fragment placed in content_frame. Tapping a
 * tab header calls updateTab, which recolours both headers and swaps in a fresh fragment for that
 * tab. If the device is offline, the response fails or parsing throws, a snackbar is shown and no
 * tab fragment is attached.
 */
package my.com.calrotia.android.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import my.com.calrotia.android.R;
import my.com.calrotia.android.data.AppDelegate;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.data.Utility;
import my.com.calrotia.android.fragment.ProductDetailInPictureFragment;
import my.com.calrotia.android.fragment.ProductDetailInformationFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailActivity extends AppCompatActivity {

    /**
     * onCreate overwrites the empty default of id with the "ProductId" extra, which becomes the
     * product id in the detail request. companyId and companyName are reset to "" on each
     * successful response and then filled from its "company" object.
     */
    public String id = "", companyId, companyName;
    /**
     * Taken from the "Ignore" extra, false when absent, and sent with the request as "1" for true
     * or "0" for false.
     */
    public boolean ignore = false;

    public ImageButton navigationBarLeftButton;
    public TextView navigationBarTitle;
    private LinearLayout contentMain;
    public TextView informationTextView;
    public LinearLayout informationSection;
    public LinearLayout informationUnderline;
    public TextView pictureTextView;
    public LinearLayout pictureSection;
    public LinearLayout pictureUnderline;

    /**
     * The four lists run in parallel: index i in each holds a field of the i-th entry of
     * images.data. Only the success handler adds to them, and nothing in this class clears them.
     */
    public ArrayList<String> imageIdList = new ArrayList<>();
    public ArrayList<String> imageNameList = new ArrayList<>();
    public ArrayList<String> imageCompanyIdList = new ArrayList<>();
    public ArrayList<String> imageIsPrimaryList = new ArrayList<>();

    public AppDelegate delegate;

    /**
     * Each successful response resets all of these to "" before filling them from detail.data.
     * Within this class they are only ever assigned.
     */
    public String productId, productItemNo, productStockCode, productDescription, productVehicleModelId, productVehicleModelName, productYear, productOEM, productEngineCode, productVehicleBrandId, productProductBrandId, productProductCategoryId, productVehicleBrandName, productProductBrandName, productProductCategoryName, productOuterDiameter, productInnerDiameter, productHeight, productWeight, productWidth, productLength, productPower, productCylinder, productRoleCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The cast succeeds only when the running Application object is an AppDelegate, otherwise
        // onCreate throws ClassCastException.
        delegate = (AppDelegate) getApplication();

        id = getIntent().getStringExtra("ProductId");
        ignore = getIntent().getBooleanExtra("Ignore", false);

        Log.e("Product Id", id);

        // init content view
        setContentView(R.layout.activity_product_detail);

        // init content main
        contentMain = (LinearLayout) findViewById(R.id.content_main);

        // init navigation bar
        // init left button
        navigationBarLeftButton = (ImageButton) findViewById(R.id.navigation_bar_left_button);
        // The on-screen back button takes the same path as the hardware back key.
        navigationBarLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ProductDetailActivity.this.onBackPressed();
            }
        });

        navigationBarTitle = (TextView) findViewById(R.id.navigation_bar_title);
        navigationBarTitle.setText("Product Detail");

        informationSection = (LinearLayout) findViewById(R.id.information_section);
        // Each tap builds a new fragment, even when that tab is already selected, because
        // updateTab always replaces content_frame.
        informationSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTab(0);
            }
        });

        informationTextView = (TextView) findViewById(R.id.information_textview);
        informationUnderline = (LinearLayout) findViewById(R.id.information_underline);

        pictureSection = (LinearLayout) findViewById(R.id.picture_section);
        pictureSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTab(1);
            }
        });

        pictureTextView = (TextView) findViewById(R.id.picture_textview);
        pictureUnderline = (LinearLayout) findViewById(R.id.picture_underline);

        // check connection
        delegate.isConnected(contentMain, ProductDetailActivity.this);

        // retrieve detail
        retrieveSparePartsDetail();
    }

    /**
     * Index 0 selects the information tab and any other value selects the picture tab, so
     * updateTab(1) and updateTab(5) behave the same. The chosen tab gets colorPrimary text and
     * underline, and the other gets black_1 text and a white underline.
     */
    public void updateTab(int index){

        if (index == 0) {
            informationTextView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            informationUnderline.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

            pictureTextView.setTextColor(ContextCompat.getColor(this, R.color.black_1));
            pictureUnderline.setBackgroundColor(ContextCompat.getColor(this, R.color.white));

            // set the fragment initially
            ProductDetailInformationFragment fragment = new ProductDetailInformationFragment();
            // The transaction swaps content_frame for the new fragment, so only one tab fragment
            // is ever attached. The detail response calls this and can arrive after the activity
            // has saved its state, so the commit allows state loss there.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commitAllowingStateLoss();
        }
        else {
            informationTextView.setTextColor(ContextCompat.getColor(this, R.color.black_1));
            informationUnderline.setBackgroundColor(ContextCompat.getColor(this, R.color.white));

            pictureTextView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            pictureUnderline.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

            // set the fragment initially
            ProductDetailInPictureFragment fragment = new ProductDetailInPictureFragment();
            // This branch commits with commit(), and within this class it is reached only from a
            // tap on the picture tab header.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns true without inflating a menu resource, so the options menu has no items of its own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * No item ids are handled here, so every selection goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handle presses on the action bar items
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * When offline, it sends no request and shows only a snackbar. Otherwise it sends the saved
     * token, id and the ignore flag, so id "42" with ignore true goes out as "42" and "1". Success
     * parses the body and opens the information tab, while any failure shows a generic error.
     */
    private void retrieveSparePartsDetail() {
        // check internet connection
        if (Utility.isNetworkConnected(this)) {

            SharedPreferences settings = getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
            // The token is read from the app's private preferences under the key held in
            // R.string.param_token, with "" returned when nothing is stored.
            final String token = settings.getString(this.getResources().getString(R.string.param_token), "");

            AsynRestClient.retrieveSparePartsDetail(token, this.id, ignore ? "1" : "0", new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {

                    // show progress dialog
                    delegate.showProgressDialog(ProductDetailActivity.this, "", ProductDetailActivity.this.getResources().getString(R.string.progress_loading));
                }

                // onFinish runs after either onSuccess or onFailure, so the progress dialog opened
                // in onStart is dismissed in both cases.
                @Override
                public void onFinish() {

                    // dismiss progress dialog
                    delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    // Turns JSON null values into empty strings so getString yields "" instead
                    // of "null"; the letters null inside other text are left alone. The second
                    // replace handles values that were already quoted. For example, "x":null
                    // becomes "x":"" and "x":"null" first becomes "x":"""" and then "x":"".
                    String responseString = new String(responseBody).replaceAll(Utility.JSON_NULL, "\"\"").replace("\"\"\"\"", "\"\"");
                    Log.e("Response", responseString);

                    // initialize default value
                    companyId = "";
                    companyName = "";

                    productId = "";
                    productItemNo = "";
                    productStockCode = "";
                    productDescription = "";
                    productVehicleModelId = "";
                    productVehicleModelName = "";
                    productYear = "";
                    productOEM = "";
                    productEngineCode = "";
                    productVehicleBrandId = "";
                    productProductBrandId = "";
                    productProductCategoryId = "";
                    productVehicleBrandName = "";
                    productProductBrandName = "";
                    productProductCategoryName = "";
                    productOuterDiameter = "";
                    productInnerDiameter = "";
                    productHeight = "";
                    productWeight = "";
                    productWidth = "";
                    productLength = "";
                    productPower = "";
                    productCylinder = "";
                    productRoleCode = "";

                    try {

                        JSONObject jsonObject = new JSONObject(responseString);

                        // getJSONObject and getString throw JSONException when a key is missing,
                        // so the response must contain company, detail.data and images.data with
                        // every key read here, or control jumps to the catch block.
                        JSONObject companyDataObject = jsonObject.getJSONObject("company");
                        companyId = companyDataObject.getString("id");
                        companyName = companyDataObject.getString("name");

                        JSONObject detailObject = jsonObject.getJSONObject("detail");
                        JSONObject detailDataObject = detailObject.getJSONObject("data");
                        productId = detailDataObject.getString("id");
                        productItemNo = detailDataObject.getString("item_number");
                        productStockCode = detailDataObject.getString("stock_code");
                        productDescription = detailDataObject.getString("description");
                        productVehicleModelId = detailDataObject.getString("vehicle_model_id");
                        productVehicleModelName = detailDataObject.getString("vehicle_model");
                        productYear = detailDataObject.getString("item_year");
                        productOEM = detailDataObject.getString("item_oem");
                        productEngineCode = detailDataObject.getString("engine_code");
                        productVehicleBrandId = detailDataObject.getString("vehicle_brand_id");
                        productProductBrandId = detailDataObject.getString("product_brand_id");
                        productProductCategoryId = detailDataObject.getString("product_category_id");
                        productVehicleBrandName = detailDataObject.getString("vehicle_brand");
                        productProductBrandName = detailDataObject.getString("product_brand");
                        productProductCategoryName = detailDataObject.getString("product_category");
                        productOuterDiameter = detailDataObject.getString("outer_diameter");
                        productInnerDiameter = detailDataObject.getString("inner_diameter");
                        productHeight = detailDataObject.getString("height");
                        productWeight = detailDataObject.getString("weight");
                        productWidth = detailDataObject.getString("width");
                        productLength = detailDataObject.getString("length");
                        productPower = detailDataObject.getString("power");
                        productCylinder = detailDataObject.getString("cylinder");
                        productRoleCode = detailDataObject.getString("role_code");

                        JSONObject imagesObject = jsonObject.getJSONObject("images");
                        JSONArray imageArray = imagesObject.getJSONArray("data");

                        // A response with three images adds three entries to each list, keeping
                        // them aligned by index. The information tab is opened only after this
                        // loop finishes without an exception.
                        for (int i=0; i < imageArray.length(); i++) {

                            JSONObject dataObject = (JSONObject) imageArray.get(i);

                            imageIdList.add(dataObject.getString("id"));
                            // Each image name is stored as a full path, made by putting
                            // AsynRestClient.productImagePath in front of the "image" value.
                            imageNameList.add(AsynRestClient.productImagePath + dataObject.getString("image"));
                            imageCompanyIdList.add(dataObject.getString("company_id"));
                            imageIsPrimaryList.add(dataObject.getString("is_primary"));
                        }

                        // set the fragment initially
                        updateTab(0);

                    } catch (JSONException e) {

                        // Because updateTab(0) was skipped, no tab fragment is attached and the
                        // content area stays empty apart from the snackbar.
                        e.printStackTrace();
                        delegate.showSnackBar(ProductDetailActivity.this.getResources().getString(R.string.error_generic), contentMain);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    // The library calls this handler for non-2xx responses and for network errors,
                    // and both show the same generic message without any retry.
                    delegate.showSnackBar(ProductDetailActivity.this.getResources().getString(R.string.error_generic), contentMain);
                }
            });
        }
        else {
            // In this branch no request is sent, so no progress dialog appears and no tab fragment
            // is attached.
            delegate.showSnackBar(this.getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }
}
