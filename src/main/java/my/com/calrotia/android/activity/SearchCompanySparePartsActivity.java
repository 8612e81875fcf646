/*
 * Builds a spare-parts search screen for one company: four filters (vehicle brand, vehicle model,
 * product brand, main product) are each kept as a pair of parallel id and name lists plus a
 * selected index, and each list starts with a sentinel entry whose id is empty and whose name is
 * "all". onCreate seeds the sentinels, draws them, then calls retrieveParam, which appends server
 * entries for three of the filters after the sentinel. Tapping a filter sets chooseType and opens
 * a single-selection dialog whose click handler uses chooseType to decide which index and label to
 * update. Choosing a vehicle brand triggers retrieveVehicleModel, which rebuilds the model list.
 * The search button forwards the selected ids and the description text to
 * CompanySparePartsListActivity.
 */
package my.com.calrotia.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import my.com.calrotia.android.R;
import my.com.calrotia.android.adapter.AlertSingleSelectionAdapter;
import my.com.calrotia.android.data.AppDelegate;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.data.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCompanySparePartsActivity extends AppCompatActivity
{
    private LinearLayout contentMain;
    /**
     * Cast from getApplication() in onCreate, so the manifest's application class must be
     * AppDelegate or a ClassCastException is thrown; it supplies the progress dialog, snackbars
     * and connection check.
     */
    private AppDelegate delegate;

    public ImageButton navigationBarLeftButton;
    public LinearLayout searchLayout;
    public LinearLayout resetLayout;

    public TextView companyNameTextView;
    public TextView descriptionEditText;

    public TextView vehicleBrandTextView;
    public LinearLayout vehicleBrandLayout;
    public TextView vehicleModelTextView;
    public LinearLayout vehicleModelLayout;
    public TextView productBrandTextView;
    public LinearLayout productBrandLayout;
    public TextView mainProductTextView;
    public LinearLayout mainProductLayout;

    public Dialog dialogPopUp;
    /**
     * Selects which filter the open dialog edits: 0 vehicle brand, 1 vehicle model, 2 product
     * brand, 3 main product. It is set by each filter's click listener just before
     * alertSingleSelection and read again when a row is clicked.
     */
    public int chooseType = 0;

    /**
     * Each index points into the id and name lists below it; both lists of a pair must stay the
     * same length, and 0 always means the "all" sentinel.
     */
    public int productBrandIndex = 0;
    public ArrayList<String> productBrandIdList = new ArrayList<String>();
    public ArrayList<String> productBrandNameList = new ArrayList<String>();

    public int vehicleBrandIndex = 0;
    public ArrayList<String> vehicleBrandIdList = new ArrayList<String>();
    public ArrayList<String> vehicleBrandNameList = new ArrayList<String>();

    public int vehicleModelIndex = 0;
    public ArrayList<String> vehicleModelIdList = new ArrayList<String>();
    public ArrayList<String> vehicleModelNameList = new ArrayList<String>();

    public int mainProductIndex = 0;
    public ArrayList<String> mainProductIdList = new ArrayList<String>();
    public ArrayList<String> mainProductNameList = new ArrayList<String>();

    /**
     * Filled from the launching intent's extras in onCreate; getStringExtra gives null when the
     * extra is absent.
     */
    public String companyName = "";
    public String companyId = "";

    @Override

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        delegate = ((AppDelegate)getApplication());
        setContentView(R.layout.activity_search_company_spare_parts);

        contentMain = (LinearLayout)findViewById(R.id.content_main);
        // The caller is expected to supply CompanyName and CompanyId; companyId is passed on
        // unchanged when searching.
        companyName = getIntent().getStringExtra("CompanyName");
        companyId = getIntent().getStringExtra("CompanyId");

        navigationBarLeftButton = (ImageButton)findViewById(R.id.navigation_bar_left_button);
        navigationBarLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The toolbar's left button behaves like the system back key.
                onBackPressed();
            }
        });

        companyNameTextView = (TextView)findViewById(R.id.company_name_textview);
        descriptionEditText = (EditText)findViewById(R.id.description_edittext);
        vehicleBrandTextView = (TextView)findViewById(R.id.vehicle_brand_textview);
        vehicleBrandLayout = (LinearLayout)findViewById(R.id.vehicle_brand_layout);
        vehicleBrandLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // chooseType must be set before the dialog is built, because both the dialog title
                // and its row-click handler branch on it.
                chooseType = 0;
                alertSingleSelection();
            }
        });

        vehicleModelTextView = (TextView)findViewById(R.id.vehicle_model_textview);
        vehicleModelLayout = (LinearLayout)findViewById(R.id.vehicle_model_layout);
        vehicleModelLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                chooseType = 1;
                alertSingleSelection();
            }
        });

        productBrandTextView = (TextView)findViewById(R.id.product_brand_textview);
        productBrandLayout = (LinearLayout)findViewById(R.id.product_brand_layout);
        productBrandLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                chooseType = 2;
                alertSingleSelection();
            }
        });

        mainProductTextView = (TextView)findViewById(R.id.main_product_textview);
        mainProductLayout = (LinearLayout)findViewById(R.id.main_product_layout);
        mainProductLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                chooseType = 3;
                alertSingleSelection();
            }
        });

        resetLayout = (LinearLayout)findViewById(R.id.reset_layout);
        resetLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Resetting only moves each index back to the sentinel; the lists keep their
                // loaded entries, including whatever vehicle models the last brand choice fetched.
                vehicleBrandIndex = 0;
                vehicleModelIndex = 0;
                productBrandIndex = 0;
                mainProductIndex = 0;
                setAllSelection();
            }
        });

        searchLayout = (LinearLayout)findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // For a filter left on "all", the extra carries the sentinel's empty id. With one
                // brand loaded and chosen, vehicleBrandIdList is ["", id] with index 1, so
                // SearchVehicleBrand is that id.
                Intent intent = new Intent(SearchCompanySparePartsActivity.this, CompanySparePartsListActivity.class);
                intent.putExtra("CompanyId", companyId);
                intent.putExtra("SearchDescription", descriptionEditText.getText().toString());
                intent.putExtra("SearchVehicleBrand", vehicleBrandIdList.get(vehicleBrandIndex));
                intent.putExtra("SearchVehicleModel", vehicleModelIdList.get(vehicleModelIndex));
                intent.putExtra("SearchProductBrand", productBrandIdList.get(productBrandIndex));
                intent.putExtra("SearchMainProduct", mainProductIdList.get(mainProductIndex));
                startActivity(intent);
            }
        });

        companyNameTextView.setText(companyName);
        vehicleBrandIndex = 0;
        vehicleModelIndex = 0;
        productBrandIndex = 0;
        mainProductIndex = 0;

        // Each list is emptied and given its sentinel before setAllSelection runs, since that
        // method reads position vehicleBrandIndex (0) of every name list and get(0) on an empty
        // list would throw IndexOutOfBoundsException.
        vehicleBrandIdList.clear();
        vehicleBrandNameList.clear();
        vehicleBrandIdList.add("");
        vehicleBrandNameList.add("all");

        vehicleModelIdList.clear();
        vehicleModelNameList.clear();
        vehicleModelIdList.add("");
        vehicleModelNameList.add("all");

        productBrandIdList.clear();
        productBrandNameList.clear();
        productBrandIdList.add("");
        productBrandNameList.add("all");

        mainProductIdList.clear();
        mainProductNameList.clear();
        mainProductIdList.add("");
        mainProductNameList.add("all");

        // The labels show "ALL" at first; retrieveParam fills the lists asynchronously after this,
        // and the labels are not redrawn when its data arrives.
        setAllSelection();
        retrieveParam();
        delegate.isConnected(contentMain, SearchCompanySparePartsActivity.this);
    }

    /**
     * Redraws all four filter labels from the current indices, upper-casing the names, and also
     * clears the description field, so it serves both first display and the reset button.
     */
    public void setAllSelection()
    {
        descriptionEditText.setText("");
        vehicleBrandTextView.setText(vehicleBrandNameList.get(vehicleBrandIndex).toUpperCase());
        vehicleModelTextView.setText(vehicleModelNameList.get(vehicleModelIndex).toUpperCase());
        productBrandTextView.setText(productBrandNameList.get(productBrandIndex).toUpperCase());
        mainProductTextView.setText(mainProductNameList.get(mainProductIndex).toUpperCase());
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

    /**
     * Returns true without adding items, so the activity contributes no entries of its own to the
     * options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new dialog on every call and keeps it in dialogPopUp so the row and close handlers
     * can dismiss it. The window is full-screen with a transparent background, so only what the
     * alert_single_selection_list layout draws is visible.
     */
    public void alertSingleSelection()
    {
        dialogPopUp = new Dialog(SearchCompanySparePartsActivity.this);
        dialogPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPopUp.setContentView(R.layout.alert_single_selection_list);
        dialogPopUp.setCanceledOnTouchOutside(true);
        Window window = dialogPopUp.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);


        TextView titleTextView = (TextView)dialogPopUp.findViewById(R.id.title_textview);
        // Any chooseType outside 0 to 3 leaves the title as the layout defines it and makes row
        // clicks change nothing but dismiss the dialog.
        if(chooseType == 0)
        {
            titleTextView.setText("Select Vehicle Brand");
        }
        else if(chooseType == 1)
        {
            titleTextView.setText("Select Vehicle Model");
        }
        else if(chooseType == 2)
        {
            titleTextView.setText("Select Product brand");
        }
        else if(chooseType == 3)
        {
            titleTextView.setText("Select Product Category");
        }

        ListView listView = (ListView)dialogPopUp.findViewById(R.id.list_view);
        // The click index is stored directly as a position in the list chosen by chooseType, so
        // the adapter's rows must line up with that list, sentinel first; picking row 2 of vehicle
        // brands sets vehicleBrandIndex to 2.
        AlertSingleSelectionAdapter adapter = new AlertSingleSelectionAdapter(SearchCompanySparePartsActivity.this, 6);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id)
            {
                if(chooseType == 0)
                {
                    vehicleBrandIndex = index;
                    vehicleBrandTextView.setText(vehicleBrandNameList.get(vehicleBrandIndex).toUpperCase());
                    // A new brand, including "all" with its empty id, replaces the model list from
                    // the server; until that response arrives, the model dialog still shows the
                    // previous brand's models.
                    retrieveVehicleModel();
                }
                else if(chooseType == 1)
                {
                    vehicleModelIndex = index;
                    vehicleModelTextView.setText(vehicleModelNameList.get(vehicleModelIndex).toUpperCase());
                }
                else if(chooseType == 2)
                {
                    productBrandIndex = index;
                    productBrandTextView.setText(productBrandNameList.get(productBrandIndex).toUpperCase());
                }
                else if(chooseType == 3)
                {
                    mainProductIndex = index;
                    mainProductTextView.setText(mainProductNameList.get(mainProductIndex).toUpperCase());
                }
                dialogPopUp.dismiss();
            }
        });

        ImageView closeImageView = (ImageView)dialogPopUp.findViewById(R.id.close_imageview);
        closeImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialogPopUp.dismiss();
            }
        });

        dialogPopUp.show();
    }





    // PARAM
    private void retrieveParam()
    {
        if (Utility.isNetworkConnected(SearchCompanySparePartsActivity.this))
        {
            AsynRestClient.retrieveParam(new AsyncHttpResponseHandler()
            {
                @Override
                public void onStart()
                {
                    // onStart and onFinish bracket the request, so the progress dialog is shown
                    // for its whole duration and dismissed on success or failure alike.
                    delegate.showProgressDialog(SearchCompanySparePartsActivity.this, "", getResources().getString(R.string.progress_loading));
                }

                @Override
                public void onFinish()
                {
                    delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    // Decodes the body with the platform's default charset.
                    String responseString = new String(responseBody);
                    // The raw text is patched before parsing so that getString returns an empty
                    // string where the server sent JSON null, instead of the text "null". Only a
                    // null value is replaced, not the four letters inside other text.
                    responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");
                    // String.replace works on literal text, unlike the regex-based replaceAll
                    // above; it collapses any run of four quote characters into a single empty
                    // string literal.
                    responseString = responseString.replace("\"\"\"\"","\"\"");
                    // The full response is logged at error level under the tag "Response".
                    Log.e("Response", responseString);

                    try
                    {
                        // Server entries are appended after the sentinel, so the server's item i
                        // lands at list position i + 1. A data array of two vehicle brands gives
                        // ids ["", a, b] and names ["all", A, B].
                        JSONObject object = new JSONObject(responseString);
                        JSONArray array;

                        object = object.getJSONObject("vehiclebrand");
                        array = object.getJSONArray("data");
                        for(int i = 0; i < array.length(); i++)
                        {
                            JSONObject result = (JSONObject) array.get(i);
                            vehicleBrandIdList.add(result.getString("id"));
                            vehicleBrandNameList.add(result.getString("name"));
                        }

                        // The top-level object is parsed again for each section because object was
                        // reassigned to the nested vehicle brand object above.
                        object = new JSONObject(responseString);
                        object = object.getJSONObject("productbrand");
                        array = object.getJSONArray("data");
                        for(int i = 0; i < array.length(); i++)
                        {
                            JSONObject result = (JSONObject) array.get(i);
                            productBrandIdList.add(result.getString("id"));
                            productBrandNameList.add(result.getString("name"));
                        }

                        object = new JSONObject(responseString);
                        object = object.getJSONObject("mainproduct");
                        array = object.getJSONArray("data");
                        for(int i = 0; i < array.length(); i++)
                        {
                            JSONObject result = (JSONObject) array.get(i);
                            mainProductIdList.add(result.getString("id"));
                            mainProductNameList.add(result.getString("name"));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                {
                    // A non-success HTTP response or network error leaves every list holding only
                    // its sentinel.
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        }
        else
        {
            // With no connection the request is never made, so the filters offer only "all".
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }

    /**
     * Fetches the models for the currently selected vehicle brand, sending the brand's id, which
     * is empty when "all" is chosen, and rebuilds the model list from the response.
     */
    private void retrieveVehicleModel()
    {
        if (Utility.isNetworkConnected(SearchCompanySparePartsActivity.this))
        {
            AsynRestClient.retrieveVehicleModel(vehicleBrandIdList.get(vehicleBrandIndex), new AsyncHttpResponseHandler()
            {
                @Override
                public void onStart()
                {
                    delegate.showProgressDialog(SearchCompanySparePartsActivity.this, "", getResources().getString(R.string.progress_loading));
                }

                @Override
                public void onFinish()
                {
                    delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    String responseString = new String(responseBody);
                    responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");
                    responseString = responseString.replace("\"\"\"\"","\"\"");
                    Log.e("Response", responseString);

                    // The sentinel name is written as "ALL" here, and the label is set without
                    // toUpperCase, so it reads the same as the other labels.
                    vehicleModelIdList.clear();
                    vehicleModelNameList.clear();
                    vehicleModelIdList.add("");
                    vehicleModelNameList.add("ALL");
                    // The index goes back to the sentinel because the old position may not exist
                    // in the new, possibly shorter, list; if parsing fails it holds only the
                    // sentinel.
                    vehicleModelIndex = 0;
                    vehicleModelTextView.setText(vehicleModelNameList.get(vehicleModelIndex));

                    try
                    {
                        JSONObject object = new JSONObject(responseString);
                        JSONArray array;

                        // Unlike retrieveParam, the data array sits at the top level of this
                        // response.
                        array = object.getJSONArray("data");
                        for(int i = 0; i < array.length(); i++)
                        {
                            JSONObject result = (JSONObject) array.get(i);
                            vehicleModelIdList.add(result.getString("id"));
                            vehicleModelNameList.add(result.getString("name"));
                        }
                    }
                    catch (JSONException e)
                    {
                        // A parse failure here only prints the stack trace and shows no snackbar;
                        // the list keeps its sentinel plus any entries appended before the error.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                {
                    // On HTTP failure the old model list and index stay unchanged, since the
                    // clearing above happens only in onSuccess.
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        }
        else
        {
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }

}
