/*
 * Screen for building a company search from a free-text name and nine single-choice filters:
 * country, state, area, vehicle brand, vehicle model, main product, product brand, spare parts
 * type and business type. Each filter keeps parallel id and name lists plus a selected index, with
 * slot 0 seeded as a placeholder whose id is empty. onCreate seeds the placeholders, then
 * retrieveParam fills most lists from the server. Tapping a filter sets chooseType and opens
 * alertSingleSelection; picking a country, state or vehicle brand fetches the dependent list.
 * Either search trigger sends the selected ids to CompanyListActivity as intent extras.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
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

public class SearchCompanyActivity extends AppCompatActivity{

    /**
     * Application object cast in onCreate, used for the progress dialog, snack bars and the
     * connection check.
     */
    private AppDelegate delegate;

    /**
     * Root layout that snack bars are attached to.
     */
    private LinearLayout contentMain;

    public ImageButton navigationBarSearchLeftButton;
    public EditText navigationBarSearchEditText;

    /**
     * Which filter the selection dialog edits: 0 state, 1 area, 2 vehicle brand, 3 main product, 4
     * product brand, 5 spare parts type, 6 business type, 7 country, 8 vehicle model. Click
     * listeners set it just before opening the dialog, so the dialog's title and its item click
     * both read the same value.
     */
    public int chooseType;

    /**
     * Position in stateIdList and stateNameList; the two lists stay the same length, and this
     * index must stay below their size because search reads stateIdList.get(stateIndex) directly.
     * The other index and list groups below follow the same rule.
     */
    public int stateIndex;
    public ArrayList<String> stateIdList;
    public ArrayList<String> stateNameList;
    public TextView stateTextView;
    public LinearLayout stateLayout;

    public int areaIndex;
    public ArrayList<String> areaIdList;
    public ArrayList<String> areaNameList;
    public TextView areaTextView;
    public LinearLayout areaLayout;

    public int countryIndex;
    /**
     * Five parallel country lists, all filled together from one server record per row; only the id
     * list is sent with a search, the code lists are only stored.
     */
    public ArrayList<String> countryIdList;
    public ArrayList<String> countryNameList;
    public ArrayList<String> countryCode2List;
    public ArrayList<String> countryCode3List;
    public ArrayList<String> countryIntCodeList;
    public TextView countryTextView;
    public LinearLayout countryLayout;

    public int productBrandIndex;
    public ArrayList<String> productBrandIdList;
    public ArrayList<String> productBrandNameList;
    public TextView productBrandTextView;
    public LinearLayout productBrandLayout;

    public int mainProductIndex;
    public ArrayList<String> mainProductIdList;
    public ArrayList<String> mainProductNameList;
    public TextView mainProductTextView;
    public LinearLayout mainProductLayout;

    public int vehicleBrandIndex;
    public ArrayList<String> vehicleBrandIdList;
    public ArrayList<String> vehicleBrandNameList;
    public TextView vehicleBrandTextView;
    public LinearLayout vehicleBrandLayout;

    public int sparepartsTypeIndex;
    public ArrayList<String> sparepartsTypeIdList;
    public ArrayList<String> sparepartsTypeNameList;
    public TextView sparePartsTypeTextView;
    public LinearLayout sparePartsTypeLayout;

    public int businessTypeIndex;
    public ArrayList<String> businessTypeIdList;
    public ArrayList<String> businessTypeNameList;
    public TextView businessTypeTextView;
    public LinearLayout businessTypeLayout;

    public int vehicleModelIndex;
    public ArrayList<String> vehicleModelIdList;
    public ArrayList<String> vehicleModelNameList;
    public TextView vehicleModelTextView;
    public LinearLayout vehicleModelLayout;

    /**
     * The most recently built selection dialog; its item and close listeners dismiss whatever this
     * field holds.
     */
    public Dialog dialogPopUp;

    public LinearLayout resetLayout;
    public LinearLayout searchLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application class must be AppDelegate or this cast throws at startup.
        delegate = (AppDelegate)getApplication();

        setContentView(R.layout.activity_search_company);

        contentMain = (LinearLayout)findViewById(R.id.content_main);

        navigationBarSearchLeftButton = (ImageButton)findViewById(R.id.navigation_bar_search_input_left_button);
        navigationBarSearchLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        chooseType = 0;

        navigationBarSearchEditText = (EditText)findViewById(R.id.search_edittext);
        // Pressing the keyboard's search key runs the same search as the search button below.
        navigationBarSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Any other editor action returns false, so the system keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Intent intent = new Intent(SearchCompanyActivity.this, CompanyListActivity.class);
                    intent.putExtra("SearchName", navigationBarSearchEditText.getText().toString().trim().replace(" ", " "));
                    // Each extra is the id at the filter's current index; an unselected filter
                    // sends the empty placeholder id. A list left empty would make this get throw
                    // IndexOutOfBoundsException.
                    intent.putExtra("SearchCountry", countryIdList.get(countryIndex));
                    intent.putExtra("SearchState", stateIdList.get(stateIndex));
                    intent.putExtra("SearchCity", areaIdList.get(areaIndex));
                    intent.putExtra("SearchBusinessType", businessTypeIdList.get(businessTypeIndex));
                    intent.putExtra("SearchSparepartsType", sparepartsTypeIdList.get(sparepartsTypeIndex));
                    intent.putExtra("SearchVehicleBrand", vehicleBrandIdList.get(vehicleBrandIndex));
                    intent.putExtra("SearchMainProduct", mainProductIdList.get(mainProductIndex));
                    intent.putExtra("SearchProductBrand", productBrandIdList.get(productBrandIndex));
                    intent.putExtra("SearchVehicleModel", vehicleModelIdList.get(vehicleModelIndex));

                    startActivity(intent);

                    handled = true;
                }
                return handled;
            }
        });

        stateIndex = 0;
        stateIdList = new ArrayList<String>();
        stateNameList = new ArrayList<String>();
        stateTextView = (TextView)findViewById(R.id.state_textview);
        stateLayout = (LinearLayout)findViewById(R.id.state_layout);
        // Each filter row follows this pattern: set chooseType to that filter's code, then open
        // the shared dialog.
        stateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 0;
                alertSingleSelection();
            }
        });

        areaIndex = 0;
        areaIdList = new ArrayList<String>();
        areaNameList = new ArrayList<String>();
        areaTextView = (TextView)findViewById(R.id.area_textview);
        areaLayout = (LinearLayout)findViewById(R.id.area_layout);
        areaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 1;
                alertSingleSelection();
            }
        });

        vehicleBrandIndex = 0;
        vehicleBrandIdList = new ArrayList<String>();
        vehicleBrandNameList = new ArrayList<String>();
        vehicleBrandTextView = (TextView)findViewById(R.id.vehicle_brand_textview);
        vehicleBrandLayout = (LinearLayout)findViewById(R.id.vehicle_brand_layout);
        vehicleBrandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 2;
                alertSingleSelection();
            }
        });

        mainProductIndex = 0;
        mainProductIdList = new ArrayList<String>();
        mainProductNameList = new ArrayList<String>();
        mainProductTextView = (TextView)findViewById(R.id.main_product_textview);
        mainProductLayout = (LinearLayout)findViewById(R.id.main_product_layout);
        mainProductLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 3;
                alertSingleSelection();
            }
        });

        productBrandIndex = 0;
        productBrandIdList = new ArrayList<String>();
        productBrandNameList = new ArrayList<String>();
        productBrandTextView = (TextView)findViewById(R.id.product_brand_textview);
        productBrandLayout = (LinearLayout)findViewById(R.id.product_brand_layout);
        productBrandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 4;
                alertSingleSelection();
            }
        });

        sparepartsTypeIndex = 0;
        sparepartsTypeIdList = new ArrayList<String>();
        sparepartsTypeNameList = new ArrayList<String>();
        sparePartsTypeTextView = (TextView)findViewById(R.id.spare_parts_type_textview);
        sparePartsTypeLayout = (LinearLayout)findViewById(R.id.spare_parts_type_layout);
        sparePartsTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 5;
                alertSingleSelection();
            }
        });

        businessTypeIndex = 0;
        businessTypeIdList = new ArrayList<String>();
        businessTypeNameList = new ArrayList<String>();
        businessTypeTextView = (TextView)findViewById(R.id.business_type_textview);
        businessTypeLayout = (LinearLayout)findViewById(R.id.business_type_layout);
        businessTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 6;
                alertSingleSelection();
            }
        });

        countryIndex = 0;
        countryIdList = new ArrayList<String>();
        countryNameList = new ArrayList<String>();
        countryCode2List = new ArrayList<String>();
        countryCode3List = new ArrayList<String>();
        countryIntCodeList = new ArrayList<String>();
        countryTextView = (TextView)findViewById(R.id.country_textview);
        countryLayout = (LinearLayout)findViewById(R.id.country_layout);
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 7;
                alertSingleSelection();
            }
        });

        vehicleModelIndex = 0;
        vehicleModelIdList = new ArrayList<String>();
        vehicleModelNameList = new ArrayList<String>();
        vehicleModelTextView = (TextView)findViewById(R.id.vehicle_model_textview);
        vehicleModelLayout = (LinearLayout)findViewById(R.id.vehicle_model_layout);
        vehicleModelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 8;
                alertSingleSelection();
            }
        });

        resetLayout = (LinearLayout)findViewById(R.id.reset_layout);
        resetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset puts every index except countryIndex back to 0, so the chosen country and
                // all loaded lists stay as they are; only the selections and the name text are
                // cleared.
                stateIndex = 0;
                areaIndex = 0;
                vehicleBrandIndex = 0;
                mainProductIndex = 0;
                productBrandIndex = 0;
                sparepartsTypeIndex = 0;
                businessTypeIndex = 0;
                vehicleModelIndex = 0;

                navigationBarSearchEditText.setText("");

                // Refreshes every label from the reset indexes.
                setAllSelection();
            }
        });

        searchLayout = (LinearLayout)findViewById(R.id.search_layout);
        // Builds the same extras as the keyboard search action; with nothing picked, every filter
        // except country (which defaults to the first loaded country) sends an empty id.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchCompanyActivity.this, CompanyListActivity.class);
                intent.putExtra("SearchName", navigationBarSearchEditText.getText().toString().trim().replace(" ", " "));
                intent.putExtra("SearchCountry", countryIdList.get(countryIndex));
                intent.putExtra("SearchState", stateIdList.get(stateIndex));
                intent.putExtra("SearchCity", areaIdList.get(areaIndex));
                intent.putExtra("SearchBusinessType", businessTypeIdList.get(businessTypeIndex));
                intent.putExtra("SearchSparepartsType", sparepartsTypeIdList.get(sparepartsTypeIndex));
                intent.putExtra("SearchVehicleBrand", vehicleBrandIdList.get(vehicleBrandIndex));
                intent.putExtra("SearchMainProduct", mainProductIdList.get(mainProductIndex));
                intent.putExtra("SearchProductBrand", productBrandIdList.get(productBrandIndex));
                intent.putExtra("SearchVehicleModel", vehicleModelIdList.get(vehicleModelIndex));

                startActivity(intent);
            }
        });

        // The indexes and lists are set to their starting state here, before the first label
        // refresh and before any server data arrives.
        countryIndex = 0;
        stateIndex = 0;
        areaIndex = 0;
        vehicleBrandIndex = 0;
        mainProductIndex = 0;
        productBrandIndex = 0;
        sparepartsTypeIndex = 0;
        businessTypeIndex = 0;
        vehicleModelIndex = 0;

        countryIdList.clear();
        countryNameList.clear();
        countryCode2List.clear();
        countryCode3List.clear();
        countryIntCodeList.clear();
        // A single empty row keeps the country lists valid until retrieveParam replaces them.
        countryIdList.add("");
        countryNameList.add("");
        countryCode2List.add("");
        countryCode3List.add("");
        countryIntCodeList.add("");

        businessTypeIdList.clear();
        businessTypeNameList.clear();
        // Server rows are appended after this placeholder, so server item i ends up at list index
        // i + 1; for example, two business types give ids ["", id1, id2] and names ["all", n1,
        // n2].
        businessTypeIdList.add("");
        businessTypeNameList.add("all");

        sparepartsTypeIdList.clear();
        sparepartsTypeNameList.clear();
        sparepartsTypeIdList.add("");
        sparepartsTypeNameList.add("all");

        vehicleBrandIdList.clear();
        vehicleBrandNameList.clear();
        vehicleBrandIdList.add("");
        vehicleBrandNameList.add("all");

        mainProductIdList.clear();
        mainProductNameList.clear();
        mainProductIdList.add("");
        mainProductNameList.add("all");

        productBrandIdList.clear();
        productBrandNameList.clear();
        productBrandIdList.add("");
        productBrandNameList.add("all");
        
        vehicleModelIdList.clear();
        vehicleModelNameList.clear();
        vehicleModelIdList.add("");
        vehicleModelNameList.add("all");

        // State and area placeholders are named "ALL"; the other filters use "all", which is
        // upper-cased for display either way.
        stateIdList.clear();
        stateNameList.clear();
        stateIdList.add("");
        stateNameList.add("ALL");

        areaIdList.clear();
        areaNameList.clear();
        areaIdList.add("");
        areaNameList.add("ALL");

        // Labels have to be set after the placeholders exist, since setAllSelection reads index 0
        // of every name list.
        setAllSelection();

        // Starts the asynchronous load; the lists stay at their placeholders until its answer
        // arrives.
        retrieveParam();

        // Called last, after the views and lists are ready.
        delegate.isConnected(contentMain, SearchCompanyActivity.this);
    }

    /**
     * Shows each filter's name at its current index in upper case; throws if any name list is
     * shorter than its index, so it relies on the placeholders seeded in onCreate.
     */
    public void setAllSelection(){
        countryTextView.setText(countryNameList.get(countryIndex).toUpperCase());
        stateTextView.setText(stateNameList.get(stateIndex).toUpperCase());
        areaTextView.setText(areaNameList.get(areaIndex).toUpperCase());
        vehicleBrandTextView.setText(vehicleBrandNameList.get(vehicleBrandIndex).toUpperCase());
        mainProductTextView.setText(mainProductNameList.get(mainProductIndex).toUpperCase());
        productBrandTextView.setText(productBrandNameList.get(productBrandIndex).toUpperCase());
        sparePartsTypeTextView.setText(sparepartsTypeNameList.get(sparepartsTypeIndex).toUpperCase());
        businessTypeTextView.setText(businessTypeNameList.get(businessTypeIndex).toUpperCase());
        vehicleModelTextView.setText(vehicleModelNameList.get(vehicleModelIndex).toUpperCase());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new full-screen selection dialog each time it is called, titled and handled
     * according to chooseType. The caller must set chooseType first.
     */
    public void alertSingleSelection(){

        dialogPopUp = new Dialog(this);
        dialogPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPopUp.setContentView(R.layout.alert_single_selection_list);
        // Tapping outside the dialog closes it without changing any selection.
        dialogPopUp.setCanceledOnTouchOutside(true);

        Window window = dialogPopUp.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With a transparent background and full width and height, the dialog layout covers the
        // whole screen.
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        TextView titleTextView = (TextView)dialogPopUp.findViewById(R.id.title_textview);
        // Any chooseType outside 0 to 8 leaves the title as the layout's default text.
        if(chooseType == 0){
            titleTextView.setText("Select State");
        }else if(chooseType == 1){
            titleTextView.setText("Select Area");
        }else if(chooseType == 2){
            titleTextView.setText("Select Vehicle Brand");
        }else if(chooseType == 3){
            titleTextView.setText("Select Product Category");
        }else if(chooseType == 4){
            titleTextView.setText("Select Product brand");
        }else if(chooseType == 5){
            titleTextView.setText("Select Spare Parts Type");
        }else if(chooseType == 6){
            titleTextView.setText("Select Business Type");
        }else if(chooseType == 7){
            titleTextView.setText("Select Country");
        }else if(chooseType == 8){
            titleTextView.setText("Select Vehicle Model");
        }

        ListView listView = (ListView)dialogPopUp.findViewById(R.id.list_view);

        // The adapter is given this activity; the rows it shows come from the adapter, not from
        // this method.
        AlertSingleSelectionAdapter adapter = new AlertSingleSelectionAdapter(this, 0);
        listView.setAdapter(adapter);

        // The tapped row position is stored as the new index, which assumes the adapter shows the
        // rows of the matching name list in the same order. For example, with chooseType 1,
        // tapping row 3 sets areaIndex to 3 and shows areaNameList.get(3) in upper case.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index,
                                    long arg3) {

                if(chooseType == 0){
                    stateIndex = index;
                    stateTextView.setText(stateNameList.get(stateIndex).toUpperCase());

                    // Choosing a state reloads the areas for the current country and state ids,
                    // even when the placeholder with the empty id is chosen.
                    retrieveArea();

                }else if(chooseType == 1){
                    areaIndex = index;
                    areaTextView.setText(areaNameList.get(areaIndex).toUpperCase());

                }else if(chooseType == 2){
                    vehicleBrandIndex = index;
                    vehicleBrandTextView.setText(vehicleBrandNameList.get(vehicleBrandIndex).toUpperCase());

                    // Choosing a vehicle brand reloads its models; the model selection returns to
                    // the placeholder once the answer arrives.
                    retrieveVehicleModel();

                }else if(chooseType == 3){
                    mainProductIndex = index;
                    mainProductTextView.setText(mainProductNameList.get(mainProductIndex).toUpperCase());

                }else if(chooseType == 4){
                    productBrandIndex = index;
                    productBrandTextView.setText(productBrandNameList.get(productBrandIndex).toUpperCase());

                }else if(chooseType == 5){
                    sparepartsTypeIndex = index;
                    sparePartsTypeTextView.setText(sparepartsTypeNameList.get(sparepartsTypeIndex).toUpperCase());

                }else if(chooseType == 6){
                    businessTypeIndex = index;
                    businessTypeTextView.setText(businessTypeNameList.get(businessTypeIndex).toUpperCase());

                }else if(chooseType == 7){
                    countryIndex = index;
                    countryTextView.setText(countryNameList.get(countryIndex).toUpperCase());

                    // A new country fetches its states. Its answer also puts the area list back
                    // to its placeholder, as the old state's areas no longer apply.
                    retrieveState();

                }else if(chooseType == 8){
                    vehicleModelIndex = index;
                    vehicleModelTextView.setText(vehicleModelNameList.get(vehicleModelIndex).toUpperCase());

                }

                // The dialog closes after any row is tapped, including rows for filters that start
                // a fetch; the fetch continues with its own progress dialog.
                dialogPopUp.dismiss();
            }
        });

        // The close icon dismisses the dialog without changing any index.
        ImageView closeImageView = (ImageView)dialogPopUp.findViewById(R.id.close_imageview);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialogPopUp.dismiss();
            }
        });


        dialogPopUp.show();

    }

    //Retrieve Param
    private void retrieveParam(){

        // Without a network connection no request is made and the lists keep only their
        // placeholders.
        if(Utility.isNetworkConnected(this)){
            AsynRestClient.retrieveParam(new AsyncHttpResponseHandler() {

                // The progress dialog opens when the request starts and closes in onFinish, which
                // runs after either the success or the failure handler.
                @Override
                public void onStart() {
                    // called before request is started
                    delegate.showProgressDialog(SearchCompanyActivity.this, "", getResources().getString(R.string.progress_loading));
                }

                @Override
                public void onFinish() {
                    delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    String response = new String(responseBody);
                    // JSON nulls become empty strings, so getString never yields the text "null".
                    // A value that was already the quoted word "null" turns into four quotes,
                    // which the next line folds back. For example, {"name":"null"} becomes
                    // {"name":""""} and then {"name":""}. The letters null inside other text,
                    // as in "Annulled", are left alone.
                    response = response.replaceAll(Utility.JSON_NULL, "\"\"");
                    response = response.replace("\"\"\"\"", "\"\"");
                    Log.e("Response", response);

                    try {

                        // One response holds every filter section; a missing key or a malformed
                        // row throws JSONException and stops the parsing there, so the sections
                        // read before it keep their new rows and the later ones keep only their
                        // placeholders.
                        JSONObject jsonObject = new JSONObject(response);

                        JSONObject businessTypeObject = jsonObject.getJSONObject("businesstype");
                        JSONArray businessTypeArray = businessTypeObject.getJSONArray("data");
                        // Rows are appended, not replacing the list, so the "all" placeholder from
                        // onCreate stays at index 0.
                        for(int i=0;i<businessTypeArray.length();i++){
                            JSONObject dataObject = (JSONObject) businessTypeArray.get(i);

                            businessTypeIdList.add(dataObject.getString("id"));
                            businessTypeNameList.add(dataObject.getString("name"));
                        }

                        JSONObject sparepartsTypeObject = jsonObject.getJSONObject("sparepartstype");
                        JSONArray sparepartsTypeArray = sparepartsTypeObject.getJSONArray("data");
                        for(int i=0;i<sparepartsTypeArray.length();i++){
                            JSONObject dataObject = (JSONObject) sparepartsTypeArray.get(i);

                            sparepartsTypeIdList.add(dataObject.getString("id"));
                            sparepartsTypeNameList.add(dataObject.getString("name"));
                        }

                        JSONObject vehicleBrandObject = jsonObject.getJSONObject("vehiclebrand");
                        JSONArray vehicleBrandArray = vehicleBrandObject.getJSONArray("data");
                        for(int i=0;i<vehicleBrandArray.length();i++){
                            JSONObject dataObject = (JSONObject) vehicleBrandArray.get(i);

                            vehicleBrandIdList.add(dataObject.getString("id"));
                            vehicleBrandNameList.add(dataObject.getString("name"));
                        }

                        JSONObject mainProductObject = jsonObject.getJSONObject("mainproduct");
                        JSONArray mainProductArray = mainProductObject.getJSONArray("data");
                        for(int i=0;i<mainProductArray.length();i++){
                            JSONObject dataObject = (JSONObject) mainProductArray.get(i);

                            mainProductIdList.add(dataObject.getString("id"));
                            mainProductNameList.add(dataObject.getString("name"));
                        }

                        JSONObject productBrandObject = jsonObject.getJSONObject("productbrand");
                        JSONArray productBrandArray = productBrandObject.getJSONArray("data");
                        for(int i=0;i<productBrandArray.length();i++){
                            JSONObject dataObject = (JSONObject) productBrandArray.get(i);

                            productBrandIdList.add(dataObject.getString("id"));
                            productBrandNameList.add(dataObject.getString("name"));
                        }

                        // Unlike the other lists, the country lists are cleared first, so the
                        // empty placeholder is removed and server country i sits at index i. If
                        // parsing fails after this point, or the array is empty, the country lists
                        // stay empty.
                        countryIdList.clear();
                        countryNameList.clear();
                        countryCode2List.clear();
                        countryCode3List.clear();
                        countryIntCodeList.clear();
                        JSONObject countryObject = jsonObject.getJSONObject("country");
                        // Countries are read from a "countries" array rather than "data", and each
                        // row must also have charcode_2, charcode_3 and intcode, or JSONException
                        // stops the loop.
                        JSONArray countryArray = countryObject.getJSONArray("countries");
                        for(int i=0;i<countryArray.length();i++){
                            JSONObject dataObject = (JSONObject) countryArray.get(i);

                            countryIdList.add(dataObject.getString("id"));
                            countryNameList.add(dataObject.getString("name"));
                            countryCode2List.add(dataObject.getString("charcode_2"));
                            countryCode3List.add(dataObject.getString("charcode_3"));
                            countryIntCodeList.add(dataObject.getString("intcode"));
                        }

                        // States are appended after the "ALL" placeholder and belong to whatever
                        // country the server chose, not to a country selected in this screen.
                        JSONObject stateObject = jsonObject.getJSONObject("state");
                        JSONArray stateArray = stateObject.getJSONArray("states");
                        for(int i=0;i<stateArray.length();i++){
                            JSONObject dataObject = (JSONObject) stateArray.get(i);

                            stateIdList.add(dataObject.getString("id"));
                            stateNameList.add(dataObject.getString("name"));
                        }

                        // Selects the first server country and shows its name as given, without
                        // upper-casing; when no country came back, the label keeps its earlier
                        // text.
                        if(countryIdList.size()>0){
                            countryIndex  = 0;
                            countryTextView.setText(countryNameList.get(countryIndex));
                        }

                    } catch (JSONException e) {
                        // A parse error is only printed; no message is shown to the user.
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] errorResponse, Throwable e) {
                    // A failed request shows a generic error and leaves every list as it was.
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        }else{
            // Shows the no-connection message in place of loading.
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }

    //Retrieve Area
    private void retrieveArea(){

        if(Utility.isNetworkConnected(this)){
            // Sends the ids at the current country and state indexes, read when the request is
            // made, not when the answer arrives.
            AsynRestClient.retrieveArea(countryIdList.get(countryIndex), stateIdList.get(stateIndex), new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is started
                    delegate.showProgressDialog(SearchCompanyActivity.this, "", getResources().getString(R.string.progress_loading));
                }

                @Override
                public void onFinish() {
                    delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    String response = new String(responseBody);
                    response = response.replaceAll(Utility.JSON_NULL, "\"\"");
                    response = response.replace("\"\"\"\"", "\"\"");
                    Log.e("Response", response);

                    // The area list is rebuilt from scratch, so earlier areas never mix with the
                    // new ones.
                    areaIdList.clear();
                    areaNameList.clear();
                    areaIdList.add("");
                    areaNameList.add("ALL");
                    // Reset to the placeholder, because the old index may be past the end of the
                    // new list, which is only the placeholder if the answer fails to parse.
                    areaIndex = 0;
                    areaTextView.setText(areaNameList.get(areaIndex));

                    // Areas come from a top-level "areas" array; a missing key leaves only the
                    // placeholder.
                    try {

                        JSONObject jsonObject = new JSONObject(response);

                        JSONArray areaArray = jsonObject.getJSONArray("areas");
                        for(int i=0;i<areaArray.length();i++){
                            JSONObject dataObject = (JSONObject) areaArray.get(i);

                            areaIdList.add(dataObject.getString("id"));
                            areaNameList.add(dataObject.getString("name"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] errorResponse, Throwable e) {
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        }else{
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }

    //Retrieve State
    private void retrieveState(){

        if(Utility.isNetworkConnected(this)){
            // Uses the id of the country just picked; the existing comment at the caller describes
            // what its answer resets.
            AsynRestClient.retrieveState(countryIdList.get(countryIndex), new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is started
                    delegate.showProgressDialog(SearchCompanyActivity.this, "", getResources().getString(R.string.progress_loading));
                }

                @Override
                public void onFinish() {
                    delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    String response = new String(responseBody);
                    response = response.replaceAll(Utility.JSON_NULL, "\"\"");
                    response = response.replace("\"\"\"\"", "\"\"");
                    Log.e("Response", response);

                    // Clearing before parsing means a failed parse still leaves a valid one-row
                    // list instead of the previous country's states.
                    stateIdList.clear();
                    stateNameList.clear();
                    stateIdList.add("");
                    stateNameList.add("ALL");
                    // The old state index may be past the end of the new list (only the
                    // placeholder if the answer fails to parse), so it returns to the placeholder.
                    stateIndex = 0;
                    stateTextView.setText(stateNameList.get(stateIndex).toUpperCase());
                    // The old state's areas belong to the old country, so they go too.
                    areaIdList.clear();
                    areaNameList.clear();
                    areaIdList.add("");
                    areaNameList.add("ALL");
                    areaIndex = 0;
                    areaTextView.setText(areaNameList.get(areaIndex));

                    try {

                        JSONObject jsonObject = new JSONObject(response);

                        // States here come from a top-level "states" array, not nested under
                        // "state" as in retrieveParam.
                        JSONArray stateArray = jsonObject.getJSONArray("states");
                        for(int i=0;i<stateArray.length();i++){
                            JSONObject dataObject = (JSONObject) stateArray.get(i);

                            stateIdList.add(dataObject.getString("id"));
                            stateNameList.add(dataObject.getString("name"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] errorResponse, Throwable e) {
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        }else{
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }

    //Retrieve Model
    private void retrieveVehicleModel(){

        if(Utility.isNetworkConnected(this)){
            // Sends the id of the vehicle brand at the current index; the placeholder sends an
            // empty id.
            AsynRestClient.retrieveVehicleModel(vehicleBrandIdList.get(vehicleBrandIndex), new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is started
                    delegate.showProgressDialog(SearchCompanyActivity.this, "", getResources().getString(R.string.progress_loading));
                }

                @Override
                public void onFinish() {
                    delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    String response = new String(responseBody);
                    response = response.replaceAll(Utility.JSON_NULL, "\"\"");
                    response = response.replace("\"\"\"\"", "\"\"");
                    Log.e("Response", response);

                    // The model list is rebuilt, and its index returns to 0, for the same reason
                    // as the area reset: the old index could be past the end of the new list.
                    vehicleModelIdList.clear();
                    vehicleModelNameList.clear();
                    vehicleModelIdList.add("");
                    vehicleModelNameList.add("ALL");
                    vehicleModelIndex = 0;
                    vehicleModelTextView.setText(vehicleModelNameList.get(vehicleModelIndex));

                    try {

                        JSONObject jsonObject = new JSONObject(response);

                        // Models are read from a top-level "data" array, each row needing "id" and
                        // "name".
                        JSONArray vehicleModelArray = jsonObject.getJSONArray("data");
                        for(int i=0;i<vehicleModelArray.length();i++){
                            JSONObject dataObject = (JSONObject) vehicleModelArray.get(i);

                            vehicleModelIdList.add(dataObject.getString("id"));
                            vehicleModelNameList.add(dataObject.getString("name"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] errorResponse, Throwable e) {
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        }else{
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }
}
