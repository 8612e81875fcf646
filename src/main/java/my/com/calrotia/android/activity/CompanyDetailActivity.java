/*
 * Shows one company's details. onCreate takes the company id from the Intent extra "CompanyId",
 * wires the navigation bar, and then calls retrieveCompanyDetail. If the device is online, that
 * method requests the detail through AsynRestClient, sending the token saved in shared
 * preferences. The success handler copies the JSON into the activity's public fields and parallel
 * lists, where other code can read them. It then places one fragment in content_frame: the
 * promotion fragment when at least one promotion was parsed, otherwise the information fragment. A
 * loading dialog covers the request, and every error path shows a snack bar on contentMain.
 */
package my.com.calrotia.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import my.com.calrotia.android.fragment.CompanyDetailInformationFragment;
import my.com.calrotia.android.fragment.CompanyDetailPromotionFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyDetailActivity extends AppCompatActivity {
    /**
     * Application object cast to AppDelegate; used only for the progress dialog and the snack
     * bars.
     */
    public AppDelegate delegate;
    private LinearLayout contentMain;
    public ImageButton navigationBarLeftButton, navigationBarRightButton;
    public TextView navigationBarTitle;

    /**
     * Stays "" until onCreate reads the "CompanyId" extra, which is null if the launching Intent
     * has none. The same value is sent with the request and forwarded to the search screen.
     */
    public String companyId = "";

    /**
     * Company detail values copied one-to-one from detail.data in the response. They start as "",
     * so anything that reads them before a response arrives gets empty text rather than null.
     */
    public String cdidStr = "", cdpackageStr = "", cdlogoStr = "", cdnameStr = "", cddescriptionStr = "", cdregnoStr = "", cdaddr1Str = "", cdaddr2Str = "", cdaddr3Str = "", cdcnameStr = "";
    public String cdcodeStr = "", cdcityIdStr = "", cdstateIdStr = "", cdcountryIdStr = "", cdpostcodeStr = "", cdphoneStr = "", cdfaxStr = "", cdemailStr = "", cdurlStr = "";
    public String cdlatitudeStr = "", cdlongitudeStr = "", cdGMapFrameStr = "", cdGStreetFrameStr = "";
    /**
     * The lists work in pairs filled by the same loop, so index i of a name list belongs with
     * index i of its id or number list. For example, contact 0's full_name and phone both sit at
     * index 0.
     */
    public ArrayList<String> cdcontactNameList = new ArrayList<String>();
    public ArrayList<String> cdcontactNumberList = new ArrayList<String>();
    public ArrayList<String> cdbusinessTypeIdList = new ArrayList<String>();
    public ArrayList<String> cdbusinessTypeNameList = new ArrayList<String>();
    public ArrayList<String> cdsparepartsTypeIdList = new ArrayList<String>();
    public ArrayList<String> cdsparepartsTypeNameList = new ArrayList<String>();
    public ArrayList<String> cdvehicleBrandIdList = new ArrayList<String>();
    public ArrayList<String> cdvehicleBrandNameList = new ArrayList<String>();
    public ArrayList<String> cdmainProductIdList = new ArrayList<String>();
    public ArrayList<String> cdmainProductNameList = new ArrayList<String>();
    public ArrayList<String> cdproductBrandIdList = new ArrayList<String>();
    public ArrayList<String> cdproductBrandNameList = new ArrayList<String>();

    /**
     * Promotion lists kept in parallel, one entry per promotion at the same index. The image list
     * holds full paths, not bare file names.
     */
    public ArrayList<String> promotionIdList = new ArrayList<String>();
    public ArrayList<String> promotionImageList = new ArrayList<String>();
    public ArrayList<String> promotionClickList = new ArrayList<String>();
    public ArrayList<String> promotionDestinationList = new ArrayList<String>();

    /**
     * Order matters here: delegate, companyId and the views must all be set before
     * retrieveCompanyDetail runs, because its callbacks read them. setContentView must come before
     * any findViewById.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        delegate = (AppDelegate)getApplication();
        companyId = getIntent().getStringExtra("CompanyId");

        setContentView(R.layout.activity_company_detail);

        contentMain = (LinearLayout)findViewById(R.id.content_main);

        navigationBarLeftButton = (ImageButton)findViewById(R.id.navigation_bar_left_button);
        // The left bar button acts like the system Back key.
        navigationBarLeftButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
                onBackPressed();
            }
        });

        navigationBarTitle = (TextView)findViewById(R.id.navigation_bar_title);
        navigationBarTitle.setText("Company Detail");

        navigationBarRightButton = (ImageButton)findViewById(R.id.navigation_bar_right_button);
        // cdnameStr is read when the button is clicked, not when the listener is made. A click
        // before the response arrives therefore sends "" as the company name.
        navigationBarRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(CompanyDetailActivity.this, SearchCompanySparePartsActivity.class);
                i.putExtra("CompanyName", cdnameStr);
                i.putExtra("CompanyId", companyId);
                startActivity(i);
            }
        });

        // The request starts last, once every view and field its callbacks touch has been set.
        retrieveCompanyDetail();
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
     * Nothing is inflated, so the options menu holds no items.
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
     * Checks connectivity first and makes no request when offline. If no token is stored under the
     * param_token key, the request goes out with "" as the token.
     */
    private void retrieveCompanyDetail() {
        if(Utility.isNetworkConnected(this) == true) {
            SharedPreferences sharedPreferences = this.getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
            String token = sharedPreferences.getString(this.getResources().getString(R.string.param_token), "");

            AsynRestClient.retrieveCompanyDetail(token, companyId, new AsyncHttpResponseHandler() {

                // loopj calls onStart before the request and onFinish after either success or
                // failure, so the dialog is always dismissed.
                @Override
                public void onStart() {
                    CompanyDetailActivity.this.delegate.showProgressDialog(CompanyDetailActivity.this, "", CompanyDetailActivity.this.getResources().getString(R.string.progress_loading));
                }

                @Override
                public void onFinish() {
                    CompanyDetailActivity.this.delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Decodes the body with the platform default charset.
                    String responseString = new String(responseBody);

                    //Replace null values with ""
                    responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");
                    // The first replace turns a JSON null into an empty string, so a field like
                    // "fax":null becomes "fax":"". It also hits the quoted text "null", so
                    // "fax":"null" first becomes "fax":"""" and this line collapses it back to
                    // "fax":"". The two replaces must run in this order. Only a null value is
                    // replaced, not the letters null inside other text.
                    responseString = responseString.replace("\"\"\"\"", "\"\"");
                    // Logs the whole cleaned response at error level.
                    Log.e("Response", responseString);

                    // The detail lists are cleared first so that a second successful response does
                    // not add its entries on top of the first one's.
                    CompanyDetailActivity.this.cdcontactNameList.clear();
                    CompanyDetailActivity.this.cdcontactNumberList.clear();
                    CompanyDetailActivity.this.cdbusinessTypeIdList.clear();
                    CompanyDetailActivity.this.cdbusinessTypeNameList.clear();
                    CompanyDetailActivity.this.cdsparepartsTypeIdList.clear();
                    CompanyDetailActivity.this.cdsparepartsTypeNameList.clear();
                    CompanyDetailActivity.this.cdvehicleBrandIdList.clear();
                    CompanyDetailActivity.this.cdvehicleBrandNameList.clear();
                    CompanyDetailActivity.this.cdmainProductIdList.clear();
                    CompanyDetailActivity.this.cdmainProductNameList.clear();
                    CompanyDetailActivity.this.cdproductBrandIdList.clear();
                    CompanyDetailActivity.this.cdproductBrandNameList.clear();

                    // Resets these strings before parsing. If parsing throws partway, the fields
                    // not yet reached stay "" instead of keeping old values. The fields read
                    // before the failure keep their new values.
                    CompanyDetailActivity.this.cdidStr = "";
                    CompanyDetailActivity.this.cdpackageStr = "";
                    CompanyDetailActivity.this.cdlogoStr = "";
                    CompanyDetailActivity.this.cdnameStr = "";
                    CompanyDetailActivity.this.cdregnoStr = "";
                    CompanyDetailActivity.this.cdaddr1Str = "";
                    CompanyDetailActivity.this.cdaddr2Str = "";
                    CompanyDetailActivity.this.cdaddr3Str = "";
                    CompanyDetailActivity.this.cdcnameStr = "";
                    CompanyDetailActivity.this.cdcodeStr = "";
                    CompanyDetailActivity.this.cdcityIdStr = "";
                    CompanyDetailActivity.this.cdstateIdStr = "";
                    CompanyDetailActivity.this.cdcountryIdStr = "";
                    CompanyDetailActivity.this.cdpostcodeStr = "";
                    CompanyDetailActivity.this.cdphoneStr = "";
                    CompanyDetailActivity.this.cdfaxStr = "";
                    CompanyDetailActivity.this.cdemailStr = "";
                    CompanyDetailActivity.this.cdurlStr = "";
                    CompanyDetailActivity.this.cdlatitudeStr = "";
                    CompanyDetailActivity.this.cdlongitudeStr = "";
                    CompanyDetailActivity.this.cdGMapFrameStr = "";
                    CompanyDetailActivity.this.cdGStreetFrameStr = "";

                    try {
                        // Any missing key or wrong type makes getJSONObject, getJSONArray or
                        // getString throw JSONException, which jumps to the catch below. getString
                        // turns non-string values into text, so a numeric latitude of 3.1 is
                        // stored as "3.1".
                        JSONObject jsonObject = new JSONObject(responseString);

                        // Expected shape is
                        // {"detail":{"data":{...},"contacts":{"data":[...]},"types":{"data":{...}}},"promotion":{"data":[...]}}.
                        JSONObject detailObject = jsonObject.getJSONObject("detail");
                        JSONObject detailDataObject = detailObject.getJSONObject("data");

                        CompanyDetailActivity.this.cdidStr = detailDataObject.getString("id");
                        CompanyDetailActivity.this.cdpackageStr = detailDataObject.getString("package");
                        CompanyDetailActivity.this.cdlogoStr = detailDataObject.getString("logo");
                        CompanyDetailActivity.this.cdnameStr = detailDataObject.getString("name");
                        CompanyDetailActivity.this.cddescriptionStr = detailDataObject.getString("description");
                        CompanyDetailActivity.this.cdregnoStr = detailDataObject.getString("regno");
                        CompanyDetailActivity.this.cdaddr1Str = detailDataObject.getString("addr1");
                        CompanyDetailActivity.this.cdaddr2Str = detailDataObject.getString("addr2");
                        CompanyDetailActivity.this.cdaddr3Str = detailDataObject.getString("addr3");
                        CompanyDetailActivity.this.cdcnameStr = detailDataObject.getString("cname");
                        CompanyDetailActivity.this.cdcodeStr = detailDataObject.getString("code");
                        CompanyDetailActivity.this.cdcityIdStr = detailDataObject.getString("city_id");
                        CompanyDetailActivity.this.cdstateIdStr = detailDataObject.getString("state_id");
                        CompanyDetailActivity.this.cdcountryIdStr = detailDataObject.getString("country_id");
                        CompanyDetailActivity.this.cdpostcodeStr = detailDataObject.getString("postcode");
                        CompanyDetailActivity.this.cdphoneStr = detailDataObject.getString("phone");
                        CompanyDetailActivity.this.cdfaxStr = detailDataObject.getString("fax");
                        CompanyDetailActivity.this.cdemailStr = detailDataObject.getString("email");
                        CompanyDetailActivity.this.cdurlStr = detailDataObject.getString("url");
                        CompanyDetailActivity.this.cdlatitudeStr = detailDataObject.getString("latitude");
                        CompanyDetailActivity.this.cdlongitudeStr = detailDataObject.getString("longitude");
                        CompanyDetailActivity.this.cdGMapFrameStr = detailDataObject.getString("gmapframe");
                        CompanyDetailActivity.this.cdGStreetFrameStr = detailDataObject.getString("gstreetframe");

                        JSONObject contactObject = detailObject.getJSONObject("contacts");
                        JSONArray contactDataArray = contactObject.getJSONArray("data");
                        // Each contact adds its full_name and phone at the same index, which keeps
                        // the two contact lists the same length. An empty array leaves both lists
                        // empty.
                        for(int i = 0; i < contactDataArray.length(); i++) {
                            JSONObject obj = (JSONObject)contactDataArray.get(i);
                            CompanyDetailActivity.this.cdcontactNameList.add(obj.getString("full_name"));
                            CompanyDetailActivity.this.cdcontactNumberList.add(obj.getString("phone"));
                        }

                        JSONObject typesObject = detailObject.getJSONObject("types");
                        JSONObject typesDataObject = typesObject.getJSONObject("data");

                        // The five type arrays (businesstype, sparepartstype, vehiclebrand,
                        // mainproduct, productbrand) are handled the same way. Each element adds
                        // its id and its name to a pair of lists.
                        JSONArray businessTypeArray = typesDataObject.getJSONArray("businesstype");
                        for(int i = 0; i < businessTypeArray.length(); i++) {
                            JSONObject obj = (JSONObject)businessTypeArray.get(i);
                            CompanyDetailActivity.this.cdbusinessTypeIdList.add(obj.getString("id"));
                            CompanyDetailActivity.this.cdbusinessTypeNameList.add(obj.getString("name"));
                        }

                        JSONArray sparepartsTypeArray = typesDataObject.getJSONArray("sparepartstype");
                        for(int i = 0; i < sparepartsTypeArray.length(); i++) {
                            JSONObject obj = (JSONObject)sparepartsTypeArray.get(i);
                            CompanyDetailActivity.this.cdsparepartsTypeIdList.add(obj.getString("id"));
                            CompanyDetailActivity.this.cdsparepartsTypeNameList.add(obj.getString("name"));
                        }

                        JSONArray vehicleBrandArray = typesDataObject.getJSONArray("vehiclebrand");
                        for(int i = 0; i < vehicleBrandArray.length(); i++) {
                            JSONObject obj = (JSONObject)vehicleBrandArray.get(i);
                            CompanyDetailActivity.this.cdvehicleBrandIdList.add(obj.getString("id"));
                            CompanyDetailActivity.this.cdvehicleBrandNameList.add(obj.getString("name"));
                        }

                        JSONArray mainProductArray = typesDataObject.getJSONArray("mainproduct");
                        for(int i = 0; i < mainProductArray.length(); i++) {
                            JSONObject obj = (JSONObject)mainProductArray.get(i);
                            CompanyDetailActivity.this.cdmainProductIdList.add(obj.getString("id"));
                            CompanyDetailActivity.this.cdmainProductNameList.add(obj.getString("name"));
                        }

                        JSONArray productBrandArray = typesDataObject.getJSONArray("productbrand");
                        for(int i = 0; i < productBrandArray.length(); i++) {
                            JSONObject obj = (JSONObject)productBrandArray.get(i);
                            CompanyDetailActivity.this.cdproductBrandIdList.add(obj.getString("id"));
                            CompanyDetailActivity.this.cdproductBrandNameList.add(obj.getString("name"));
                        }

                        JSONObject promotionObject = jsonObject.getJSONObject("promotion");
                        JSONArray promotionArray = promotionObject.getJSONArray("data");
                        for(int i = 0; i < promotionArray.length(); i++) {
                            JSONObject obj = (JSONObject)promotionArray.get(i);
                            CompanyDetailActivity.this.promotionIdList.add(obj.getString("id"));
                            // The image path is AsynRestClient.promotionImagePath followed by the
                            // file name. For example, "a.jpg" becomes promotionImagePath +
                            // "a.jpg".
                            CompanyDetailActivity.this.promotionImageList.add(AsynRestClient.promotionImagePath + obj.getString("image"));
                            CompanyDetailActivity.this.promotionClickList.add(obj.getString("click"));
                            CompanyDetailActivity.this.promotionDestinationList.add(obj.getString("destination"));
                        }

                        // The fragment is chosen by whether promotionIdList holds at least one
                        // entry after parsing. Zero entries selects the information fragment.
                        if(CompanyDetailActivity.this.promotionIdList.size() > 0) {
                            //Go to promotion fragment
                            CompanyDetailPromotionFragment fragment = new CompanyDetailPromotionFragment();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            // Passing null with POP_BACK_STACK_INCLUSIVE pops every back stack
                            // entry. The pop is queued, not run at once.
                            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            ft.replace(R.id.content_frame, fragment);
                            // The response can arrive after the activity has saved its state. A
                            // plain commit would throw IllegalStateException then, while
                            // commitAllowingStateLoss still applies the change.
                            ft.commitAllowingStateLoss();
                        }
                        else {
                            //No promotion, go to information fragment
                            CompanyDetailInformationFragment fragment = new CompanyDetailInformationFragment();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            // No back stack entry is added, so Back does not undo this
                            // replacement.
                            ft.replace(R.id.content_frame, fragment);
                            // Committed allowing state loss too, as the promotion branch is.
                            ft.commitAllowingStateLoss();
                        }
                    } catch (JSONException e) {
                        // A parse failure prints the stack trace and shows the generic error.
                        // Whatever was parsed before it stays in the fields, but no fragment is
                        // placed.
                        e.printStackTrace();
                        CompanyDetailActivity.this.delegate.showSnackBar(CompanyDetailActivity.this.getResources().getString(R.string.error_generic), contentMain);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Runs on a network error or a non-2xx status. The generic error is shown, the
                    // fields keep their earlier values, and onFinish still dismisses the dialog.
                    CompanyDetailActivity.this.delegate.showSnackBar(CompanyDetailActivity.this.getResources().getString(R.string.error_generic), contentMain);
                }
            });
        }
        else {
            // Offline there is no request and no dialog, and content_frame gets no fragment. Only
            // the no-connection snack bar is shown.
            delegate.showSnackBar(this.getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }
}
