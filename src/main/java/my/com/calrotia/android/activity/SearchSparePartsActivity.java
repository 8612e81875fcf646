/*
 * Builds a spare-parts search form with seven filters: country, state, area, vehicle brand,
 * vehicle model, product brand and main product. Each filter keeps a selected index into parallel
 * id and name lists, and the search button sends the ids at those indices, plus the typed
 * description, as extras to SparePartsListActivity. Tapping a filter row stores a code in
 * chooseType and opens one shared single-selection dialog, whose item click writes the chosen
 * position into that filter's index. onCreate seeds placeholder rows, then retrieveParam loads the
 * first options from the server. Picking a country, state or vehicle brand reloads the dependent
 * state, area or vehicle model list, and a successful reload resets that list's index to 0.
 */
package my.com.calrotia.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

public class SearchSparePartsActivity extends AppCompatActivity {

    /**
     * Root layout of the screen, used as the anchor view for every snack bar and passed to
     * delegate.isConnected.
     */
    private LinearLayout contentMain;
    /**
     * The application object cast to AppDelegate; it shows and dismisses the progress dialog and
     * the snack bars for every request.
     */
    private AppDelegate delegate;
    /**
     * The most recent selection dialog, kept in a field so the list's item listener and the close
     * icon can dismiss it; each alertSingleSelection call replaces it with a new one.
     */
    public Dialog dialogPopUp;

    public ImageButton navigationBarLeftButton;

    public EditText descriptionEditText;
    public TextView countryTextView;
    public TextView stateTextView;
    public TextView areaTextView;
    public TextView vehicleBrandTextView;
    public TextView vehicleModelTextView;
    public TextView productBrandTextView;
    public TextView mainProductTextView;
    public TextView sparePartsTypeTextView;

    public LinearLayout countryLayout;
    public LinearLayout stateLayout;
    public LinearLayout areaLayout;
    public LinearLayout vehicleBrandLayout;
    public LinearLayout vehicleModelLayout;
    public LinearLayout productBrandLayout;
    public LinearLayout mainProductLayout;

    public LinearLayout resetLayout;
    public LinearLayout searchLayout;
    /**
     * Says which filter the shared dialog edits: 0 country, 1 state, 2 area, 3 vehicle brand, 4
     * vehicle model, 5 product brand, 6 main product. It is set by a row's click listener before
     * the dialog opens and read again both for the title and when an item is clicked.
     */
    public int chooseType = 0;

    /**
     * The five country lists are parallel, one country per position, and countryIndex points into
     * all of them at once. Unlike the other filters they hold no ALL row once retrieveParam has
     * filled them, so index 0 is then the first country from the response.
     */
    public int countryIndex = 0;
    public ArrayList<String> countryIdList = new ArrayList<String>();
    public ArrayList<String> countryNameList = new ArrayList<String>();
    public ArrayList<String> countryCode2List = new ArrayList<String>();
    public ArrayList<String> countryCode3List = new ArrayList<String>();
    public ArrayList<String> countryIntCodeList = new ArrayList<String>();
    
    /**
     * stateIdList and stateNameList stay the same length, with the ALL row (empty id) at index 0
     * and states after it. stateIndex must stay below their size, which is why every reload of the
     * list sets it back to 0.
     */
    public int stateIndex = 0;
    public ArrayList<String> stateIdList = new ArrayList<String>();
    public ArrayList<String> stateNameList = new ArrayList<String>();
    
    /**
     * Areas depend on the chosen country and state; the lists are rebuilt by retrieveArea or
     * retrieveState, and each rebuild keeps the ALL row at index 0.
     */
    public int areaIndex = 0;
    public ArrayList<String> areaIdList = new ArrayList<String>();
    public ArrayList<String> areaNameList = new ArrayList<String>();

    public int productBrandIndex = 0;
    public ArrayList<String> productBrandIdList = new ArrayList<String>();
    public ArrayList<String> productBrandNameList = new ArrayList<String>();

    public int vehicleBrandIndex = 0;
    public ArrayList<String> vehicleBrandIdList = new ArrayList<String>();
    public ArrayList<String> vehicleBrandNameList = new ArrayList<String>();

    /**
     * The model lists depend on the chosen vehicle brand and are trimmed to their ALL row, then
     * refilled, whenever a brand is picked.
     */
    public int vehicleModelIndex = 0;
    public ArrayList<String> vehicleModelIdList = new ArrayList<String>();
    public ArrayList<String> vehicleModelNameList = new ArrayList<String>();

    /**
     * Main products are shown in the dialog under the title "Select Product Category".
     */
    public int mainProductIndex = 0;
    public ArrayList<String> mainProductIdList = new ArrayList<String>();
    public ArrayList<String> mainProductNameList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the app's Application class to be AppDelegate, otherwise this cast throws
        // ClassCastException.
        delegate = (AppDelegate) getApplication();
        setContentView(R.layout.activity_search_spare_parts);
        contentMain = (LinearLayout) findViewById(R.id.content_main);

        navigationBarLeftButton = (ImageButton) findViewById(R.id.navigation_bar_left_button);
        // The back arrow in the custom navigation bar behaves exactly like the system back key.
        navigationBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        descriptionEditText = (EditText) findViewById(R.id.description_edittext);

        countryTextView = (TextView) findViewById(R.id.country_textview);
        countryLayout = (LinearLayout) findViewById(R.id.country_layout);
        // Each filter row follows this pattern: set chooseType to the row's code, then open the
        // shared dialog, which picks its title and its click handling from that code.
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 0;
                alertSingleSelection();
            }
        });

        stateTextView = (TextView) findViewById(R.id.state_textview);
        stateLayout = (LinearLayout) findViewById(R.id.state_layout);
        stateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 1;
                alertSingleSelection();
            }
        });

        areaTextView = (TextView) findViewById(R.id.area_textview);
        areaLayout = (LinearLayout) findViewById(R.id.area_layout);
        areaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 2;
                alertSingleSelection();
            }
        });

        vehicleBrandTextView = (TextView) findViewById(R.id.vehicle_brand_textview);
        vehicleBrandLayout = (LinearLayout) findViewById(R.id.vehicle_brand_layout);
        vehicleBrandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 3;
                alertSingleSelection();
            }
        });

        vehicleModelTextView = (TextView) findViewById(R.id.vehicle_model_textview);
        vehicleModelLayout = (LinearLayout) findViewById(R.id.vehicle_model_layout);
        vehicleModelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 4;
                alertSingleSelection();
            }
        });

        productBrandTextView = (TextView) findViewById(R.id.product_brand_textview);
        productBrandLayout = (LinearLayout) findViewById(R.id.product_brand_layout);
        productBrandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 5;
                alertSingleSelection();
            }
        });

        mainProductTextView = (TextView) findViewById(R.id.main_product_textview);
        mainProductLayout = (LinearLayout) findViewById(R.id.main_product_layout);
        mainProductLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 6;
                alertSingleSelection();
            }
        });

        resetLayout = (LinearLayout) findViewById(R.id.reset_layout);
        // Reset sets every index to 0 and redraws. For every filter except country this is the ALL
        // row; for country it is the first loaded country. setAllSelection also empties the
        // description. The loaded lists themselves are left untouched.
        resetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryIndex = 0;
                stateIndex = 0;
                areaIndex = 0;
                vehicleBrandIndex = 0;
                vehicleModelIndex = 0;
                productBrandIndex = 0;
                mainProductIndex = 0;
                setAllSelection();
            }
        });

        searchLayout = (LinearLayout) findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each extra is the id at the filter's current index, so an ALL choice sends an
                // empty string. For example, with vehicle brand ids ["", id1, id2] and
                // vehicleBrandIndex 2, SearchVehicleBrand gets id2. The area id travels under the
                // key SearchCity, and the description is sent as typed.
                Intent sparePartsList = new Intent(SearchSparePartsActivity.this, SparePartsListActivity.class);
                sparePartsList.putExtra("SearchCountry", countryIdList.get(countryIndex));
                sparePartsList.putExtra("SearchState", stateIdList.get(stateIndex));
                sparePartsList.putExtra("SearchCity", areaIdList.get(areaIndex));
                sparePartsList.putExtra("SearchDescription", descriptionEditText.getText().toString());
                sparePartsList.putExtra("SearchVehicleBrand", vehicleBrandIdList.get(vehicleBrandIndex));
                sparePartsList.putExtra("SearchVehicleModel", vehicleModelIdList.get(vehicleModelIndex));
                sparePartsList.putExtra("SearchProductBrand", productBrandIdList.get(productBrandIndex));
                sparePartsList.putExtra("SearchMainProduct", mainProductIdList.get(mainProductIndex));
                startActivity(sparePartsList);
            }
        });

        // Puts each index on the placeholder row added below. countryIndex is not set here and
        // relies on its field initializer of 0.
        stateIndex = 0;
        areaIndex = 0;
        vehicleBrandIndex = 0;
        vehicleModelIndex = 0;
        productBrandIndex = 0;
        mainProductIndex = 0;

        // Vehicle brand, vehicle model, product brand and main product get a lower-case "all" row,
        // while state and area get "ALL". Every display path uppercases the names, so they look
        // the same on screen.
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

        stateIdList.clear();
        stateNameList.clear();
        stateIdList.add("");
        stateNameList.add("ALL");

        areaIdList.clear();
        areaNameList.clear();
        areaIdList.add("");
        areaNameList.add("ALL");

        countryIdList.clear();
        countryNameList.clear();
        countryCode2List.clear();
        countryCode3List.clear();
        countryIntCodeList.clear();
        // Country gets blank rows in all five parallel lists, so countryIndex 0 is valid and the
        // country box shows empty text until retrieveParam clears these rows and loads the real
        // countries.
        countryIdList.add("");
        countryNameList.add("");
        countryCode2List.add("");
        countryCode3List.add("");
        countryIntCodeList.add("");

        countryIdList.add("");
        countryNameList.add("");
        countryCode2List.add("");
        countryCode3List.add("");
        countryIntCodeList.add("");

        mainProductIdList.clear();
        mainProductNameList.clear();
        mainProductIdList.add("");
        mainProductNameList.add("all");

        // Shows the placeholder names straight away, before the network response can arrive.
        setAllSelection();

        // Runs asynchronously; the form keeps its placeholder rows until the request's onSuccess
        // fills the lists.
        retrieveParam();

        delegate.isConnected(contentMain, this);
    }

    /**
     * Writes the name at each filter's current index, uppercased, into its text view, then empties
     * the description. It is used by both onCreate and reset, and every index must be in range for
     * its list or get throws IndexOutOfBoundsException.
     */
    public void setAllSelection() {
        countryTextView.setText(countryNameList.get(countryIndex).toUpperCase());
        stateTextView.setText(stateNameList.get(stateIndex).toUpperCase());
        areaTextView.setText(areaNameList.get(areaIndex).toUpperCase());
        vehicleBrandTextView.setText(vehicleBrandNameList.get(vehicleBrandIndex).toUpperCase());
        vehicleModelTextView.setText(vehicleModelNameList.get(vehicleModelIndex).toUpperCase());
        productBrandTextView.setText(productBrandNameList.get(productBrandIndex).toUpperCase());
        mainProductTextView.setText(mainProductNameList.get(mainProductIndex).toUpperCase());
        descriptionEditText.setText("");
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

    public void alertSingleSelection() {
        // Builds a new dialog on every call. Its window fills the screen with a transparent
        // background, so only the views of alert_single_selection_list are seen.
        dialogPopUp = new Dialog(this);
        dialogPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPopUp.setContentView(R.layout.alert_single_selection_list);

        // Touching outside closes the dialog without changing any index.
        dialogPopUp.setCanceledOnTouchOutside(true);

        Window window = dialogPopUp.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        TextView titleTextView = (TextView) dialogPopUp.findViewById(R.id.title_textview);
        // The title follows chooseType; a value outside 0–6 leaves the layout's own title text.
        if ( chooseType == 0 ) {
            titleTextView.setText("Select Country");
        }
        else if ( chooseType == 1 ) {
            titleTextView.setText("Select State");
        }
        else if ( chooseType == 2 ) {
            titleTextView.setText("Select Area");
        }
        else if ( chooseType == 3 ) {
            titleTextView.setText("Select Vehicle Brand");
        }
        else if ( chooseType == 4 ) {
            titleTextView.setText("Select Vehicle Model");
        }
        else if ( chooseType == 5 ) {
            titleTextView.setText("Select Product Brand");
        }
        else if ( chooseType == 6 ) {
            titleTextView.setText("Select Product Category");
        }

        ListView listView = (ListView) dialogPopUp.findViewById(R.id.list_view);
        AlertSingleSelectionAdapter alertSingleSelectionAdapter = new AlertSingleSelectionAdapter(this, 5);
        listView.setAdapter(alertSingleSelectionAdapter);

        // The clicked position is used directly as an index into the current filter's lists, so
        // the adapter must list that filter's names in the same order. For example, tapping the
        // third row of the area dialog sets areaIndex to 2 and shows areaNameList.get(2) in
        // capitals.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if ( chooseType == 0 ) {
                    countryIndex = position;
                    countryTextView.setText(countryNameList.get(countryIndex).toUpperCase());
                    // A new country then loads its states. The state and area lists are reset only
                    // inside that request's onSuccess, so they keep their old contents until then.
                    retrieveState();
                }
                else if ( chooseType == 1 ) {
                    stateIndex = position;
                    stateTextView.setText(stateNameList.get(stateIndex).toUpperCase());
                    // Loads areas for the current country id and the chosen state id; choosing the
                    // ALL state sends an empty state id.
                    retrieveArea();
                }
                else if ( chooseType == 2 ) {
                    areaIndex = position;
                    areaTextView.setText(areaNameList.get(areaIndex).toUpperCase());
                }
                else if ( chooseType == 3 ) {
                    vehicleBrandIndex = position;
                    vehicleBrandTextView.setText(vehicleBrandNameList.get(vehicleBrandIndex).toUpperCase());
                    // Picking a vehicle brand reloads its models and resets the model choice to
                    // ALL. The old brand's models are dropped first, so a failed request leaves
                    // the model on ALL and not on a model of another brand.
                    vehicleModelIdList.subList(1, vehicleModelIdList.size()).clear();
                    // Does the same trim for the names, so both lists stay the same length. When
                    // only the ALL row is left, subList(1, 1) is empty and nothing is removed.
                    vehicleModelNameList.subList(1, vehicleModelNameList.size()).clear();
                    vehicleModelIndex = 0;
                    vehicleModelTextView.setText(vehicleModelNameList.get(vehicleModelIndex).toUpperCase());
                    retrieveVehicleModel();
                }
                else if ( chooseType == 4 ) {
                    vehicleModelIndex = position;
                    vehicleModelTextView.setText(vehicleModelNameList.get(vehicleModelIndex).toUpperCase());
                }
                else if ( chooseType == 5 ) {
                    productBrandIndex = position;
                    productBrandTextView.setText(productBrandNameList.get(productBrandIndex).toUpperCase());
                }
                else if ( chooseType == 6 ) {
                    mainProductIndex = position;
                    mainProductTextView.setText(mainProductNameList.get(mainProductIndex).toUpperCase());
                }
                // The dialog closes after every pick, whichever filter was edited.
                dialogPopUp.dismiss();
            }
        });

        ImageView closeImageView = (ImageView) dialogPopUp.findViewById(R.id.close_imageview);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPopUp.dismiss();
            }
        });

        dialogPopUp.show();
    }

    /**
     * Fills five lists from one response. The vehicle brand, product brand, state and main product
     * entries are appended after the rows seeded in onCreate without clearing them first. It is
     * only called from onCreate right after that seeding, because a second call would repeat every
     * entry.
     */
    private void retrieveParam() {
        if ( Utility.isNetworkConnected(this) ) {
            AsynRestClient.retrieveParam(new AsyncHttpResponseHandler() {
                // The progress dialog opens in onStart and closes in onFinish, which the library
                // calls after either onSuccess or onFailure. Each of the four request methods
                // follows this pattern.
                @Override
                public void onStart() {
                    // called before request is started
                    delegate.showProgressDialog(SearchSparePartsActivity.this, "", getResources().getString(R.string.progress_loading));
                }

                @Override
                public void onFinish() {
                    delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Decodes the bytes with the platform default charset, and the whole response
                    // is then logged at error level.
                    String responseString = new String(response);
                    Log.e("Response", responseString);

                    // response arrives here
                    try {
                        JSONObject responseObject = new JSONObject(responseString);

                        // getJSONObject, getJSONArray and getString throw JSONException when a key
                        // is missing, and the catch below then stops all parsing. Lists parsed
                        // before that point stay filled, and later ones keep only their
                        // placeholder rows. For example, a missing "productbrand" leaves vehicle
                        // brands loaded but the country box still blank.
                        JSONObject vehicleBrandObject = responseObject.getJSONObject("vehiclebrand");
                        JSONArray vehicleBrandArray = vehicleBrandObject.getJSONArray("data");

                        for ( int a = 0; a < vehicleBrandArray.length(); a++ ) {
                            JSONObject dataObject = (JSONObject) vehicleBrandArray.get(a);
                            vehicleBrandIdList.add(dataObject.getString("id"));
                            vehicleBrandNameList.add(dataObject.getString("name"));
                        }

                        JSONObject productBrandObject = responseObject.getJSONObject("productbrand");
                        JSONArray productBrandArray = productBrandObject.getJSONArray("data");

                        for ( int a = 0; a < productBrandArray.length(); a++ ) {
                            JSONObject dataObject = (JSONObject) productBrandArray.get(a);
                            productBrandIdList.add(dataObject.getString("id"));
                            productBrandNameList.add(dataObject.getString("name"));
                        }

                        // Only the country lists are cleared here, which drops the blank
                        // placeholder rows so the countries from the response become the whole
                        // list.
                        countryIdList.clear();
                        countryNameList.clear();
                        countryCode2List.clear();
                        countryCode3List.clear();
                        countryIntCodeList.clear();

                        JSONObject countryObject = responseObject.getJSONObject("country");
                        JSONArray countryArray = countryObject.getJSONArray("countries");

                        for ( int a = 0; a < countryArray.length(); a++ ) {

                            JSONObject dataObject = (JSONObject) countryArray.get(a);
                            countryIdList.add(dataObject.getString("id"));
                            countryNameList.add(dataObject.getString("name"));
                            countryCode2List.add(dataObject.getString("charcode_2"));
                            countryCode3List.add(dataObject.getString("charcode_3"));
                            countryIntCodeList.add(dataObject.getString("intcode"));
                        }

                        // States are appended after the ALL row. Here they sit under "state" then
                        // "states", whereas retrieveState reads "states" at the top level.
                        JSONObject stateObject = responseObject.getJSONObject("state");
                        JSONArray stateArray = stateObject.getJSONArray("states");

                        for ( int a = 0; a < stateArray.length(); a++ ) {

                            JSONObject dataObject = (JSONObject) stateArray.get(a);
                            stateIdList.add(dataObject.getString("id"));
                            stateNameList.add(dataObject.getString("name"));
                        }

                        JSONObject mainProductObject = responseObject.getJSONObject("mainproduct");
                        JSONArray mainProductArray = mainProductObject.getJSONArray("data");

                        for ( int a = 0; a < mainProductArray.length(); a++ ) {

                            JSONObject dataObject = (JSONObject) mainProductArray.get(a);
                            mainProductIdList.add(dataObject.getString("id"));
                            mainProductNameList.add(dataObject.getString("name"));
                        }

                        // When at least one country arrived, the first one becomes the current
                        // choice and its name is shown.
                        if ( countryIdList.size() > 0 ) {
                            countryIndex = 0;
                            countryTextView.setText(countryNameList.get(countryIndex));
                        }
                        else {
                            Log.e("Blank country", "Blank country");
                        }
                    }
                    catch ( JSONException je ) {
                        je.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // On an HTTP failure only a generic error snack bar appears; every list keeps
                    // what it had, placeholders included.
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        }
        else {
            // Without a network connection no request is made and no progress dialog opens; only
            // the no-internet snack bar is shown.
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }

    /**
     * Requests the states of the country at countryIndex. The old state and area lists stay in
     * place until a successful response rebuilds them.
     */
    private void retrieveState() {
        if ( Utility.isNetworkConnected(this) ) {

            AsynRestClient.retrieveState(countryIdList.get(countryIndex), new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                    delegate.showProgressDialog(SearchSparePartsActivity.this, "", getResources().getString(R.string.progress_loading));
                }

                @Override
                public void onFinish() {
                    delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String responseString = new String(response);
                    Log.e("Response", responseString);

                    // The state list is rebuilt down to its ALL row before parsing, so a malformed
                    // body leaves ALL as the only choice.
                    stateIdList.clear();
                    stateNameList.clear();
                    stateIdList.add("");
                    stateNameList.add("ALL");
                    // Any earlier state index may be out of range for the new list, so it is
                    // reset to 0, even when the JSON fails.
                    stateIndex = 0;
                    stateTextView.setText(stateNameList.get(stateIndex).toUpperCase());
                    // The areas belong to a state of the old country, so they go back to ALL too.
                    areaIdList.clear();
                    areaNameList.clear();
                    areaIdList.add("");
                    areaNameList.add("ALL");
                    areaIndex = 0;
                    areaTextView.setText(areaNameList.get(areaIndex));

                    // response arrives here
                    try {
                        JSONObject responseObject = new JSONObject(responseString);

                        // Expects the state array at the top level under "states", each item
                        // holding "id" and "name".
                        JSONArray stateArray = responseObject.getJSONArray("states");

                        for ( int a = 0; a < stateArray.length(); a++ ) {

                            JSONObject dataObject = (JSONObject) stateArray.get(a);
                            stateIdList.add(dataObject.getString("id"));
                            stateNameList.add(dataObject.getString("name"));
                        }
                    }
                    catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        }
        else {
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }

    /**
     * Sends both the current country id and the chosen state id; the ALL state sends an empty id.
     */
    private void retrieveArea() {
        if ( Utility.isNetworkConnected(this) ) {

            AsynRestClient.retrieveArea(countryIdList.get(countryIndex), stateIdList.get(stateIndex), new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                    delegate.showProgressDialog(SearchSparePartsActivity.this, "", getResources().getString(R.string.progress_loading));
                }

                @Override
                public void onFinish() {
                    delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String responseString = new String(response);
                    // JSON null values become empty strings here, so getString below gives "" for
                    // a null id or name and not the text "null". The letters null inside other
                    // text are left alone.
                    responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");
                    Log.e("Response", responseString);

                    areaIdList.clear();
                    areaNameList.clear();
                    areaIdList.add("");
                    areaNameList.add("ALL");
                    // The new list may be shorter than the old one, so the index goes back to
                    // the ALL entry, even when the JSON fails.
                    areaIndex = 0;
                    areaTextView.setText(areaNameList.get(areaIndex));

                    // response arrives here
                    try {
                        // After the null replacement above, an area whose id or name was null is
                        // added with empty text instead of the word null.
                        JSONObject responseObject = new JSONObject(responseString);

                        JSONArray areaArray = responseObject.getJSONArray("areas");

                        for ( int a = 0; a < areaArray.length(); a++ ) {

                            JSONObject dataObject = (JSONObject) areaArray.get(a);
                            areaIdList.add(dataObject.getString("id"));
                            areaNameList.add(dataObject.getString("name"));
                        }
                    }
                    catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        }
        else {
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }

    /**
     * Requests the models of the brand at vehicleBrandIndex; the ALL brand sends an empty id.
     */
    private void retrieveVehicleModel() {
        if ( Utility.isNetworkConnected(this) ) {

            AsynRestClient.retrieveVehicleModel(vehicleBrandIdList.get(vehicleBrandIndex), new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                    delegate.showProgressDialog(SearchSparePartsActivity.this, "", getResources().getString(R.string.progress_loading));
                }

                @Override
                public void onFinish() {
                    delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String responseString = new String(response);
                    // Replaces JSON nulls the same way retrieveArea does, so a null model id or
                    // name is read as empty text.
                    responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");
                    Log.e("Response", responseString);

                    // Rebuilds the model lists to their ALL row again, on top of the trim in the
                    // click handler, so the response replaces them instead of being appended.
                    vehicleModelIdList.clear();
                    vehicleModelNameList.clear();
                    vehicleModelIdList.add("");
                    vehicleModelNameList.add("ALL");
                    vehicleModelIndex = 0;
                    vehicleModelTextView.setText(vehicleModelNameList.get(vehicleModelIndex));

                    // response arrives here
                    try {
                        JSONObject responseObject = new JSONObject(responseString);

                        // Expects the models at the top level under "data", each item holding "id"
                        // and "name".
                        JSONArray vehicleModelArray = responseObject.getJSONArray("data");

                        for ( int a = 0; a < vehicleModelArray.length(); a++ ) {

                            JSONObject dataObject = (JSONObject) vehicleModelArray.get(a);
                            vehicleModelIdList.add(dataObject.getString("id"));
                            vehicleModelNameList.add(dataObject.getString("name"));
                        }
                    }
                    catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // On failure the model filter stays on ALL, because the brand click already
                    // trimmed the lists before this request started.
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        }
        else {
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }
}
