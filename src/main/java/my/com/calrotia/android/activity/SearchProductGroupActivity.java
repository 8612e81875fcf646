/*
 * Lets the user narrow one product group with a free-text description and four single-choice
 * filters, then opens ProductGroupListActivity with the chosen ids. Each filter has two parallel
 * lists, one of ids and one of names, plus an index into them. Position 0 of each list is an "all"
 * entry with an empty id, and onCreate seeds these before retrieveParam appends the vehicle brand,
 * product brand and main product entries from the server. Vehicle models are fetched separately,
 * each time a vehicle brand is picked. A shared chooseType field tells the one selection dialog
 * which lists it edits, so it must be set before alertSingleSelection runs.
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

public class SearchProductGroupActivity extends AppCompatActivity {

    /**
     * The application object cast to AppDelegate, which shows the progress dialog and the
     * snackbars and runs the connectivity check.
     */
    private AppDelegate delegate;
    /**
     * Root layout that anchors every snackbar and is passed to the connectivity check.
     */
    private LinearLayout contentMain;

    public ImageButton navigationBarLeftButton;
    public TextView productGroupTextView;
    public TextView descriptionEditText;
    public TextView vehicleBrandTextView;
    public LinearLayout vehicleBrandLayout;
    public TextView vehicleModelTextView;
    public LinearLayout vehicleModelLayout;
    public TextView productBrandTextView;
    public LinearLayout productBrandLayout;
    public TextView mainProductTextView;
    public LinearLayout mainProductLayout;
    public LinearLayout resetLayout;
    public LinearLayout searchLayout;


    /**
     * Holds the dialog most recently built by alertSingleSelection, so that its item and close
     * listeners can dismiss it. Each opening replaces it.
     */
    public Dialog dialogPopUp;
    /**
     * Selects the filter the dialog edits: 0 vehicle brand, 1 vehicle model, 2 product brand, 3
     * main product. Each layout's click listener writes it just before opening the dialog.
     */
    public int chooseType = 0;
    public int productBrandIndex = 0;
    /**
     * Entry i of this list and of productBrandNameList describe the same brand, so one index picks
     * both the shown name and the id sent on search. The vehicle brand, vehicle model and main
     * product lists below keep the same pairing.
     */
    public ArrayList<String> productBrandIdList = new ArrayList<>();
    public ArrayList<String> productBrandNameList = new ArrayList<>();
    public int vehicleBrandIndex = 0;
    public ArrayList<String> vehicleBrandIdList = new ArrayList<>();
    public ArrayList<String> vehicleBrandNameList = new ArrayList<>();
    public int vehicleModelIndex = 0;
    public ArrayList<String> vehicleModelIdList = new ArrayList<>();
    public ArrayList<String> vehicleModelNameList = new ArrayList<>();
    public int mainProductIndex = 0;
    public ArrayList<String> mainProductIdList = new ArrayList<>();
    public ArrayList<String> mainProductNameList = new ArrayList<>();

    public String productGroupName = "";
    public String productGroupId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        delegate = (AppDelegate) getApplication();
        setContentView(R.layout.activity_search_product_group);
        contentMain = (LinearLayout) findViewById(R.id.content_main);

        // A missing extra makes getStringExtra return null, which then replaces the "" default and
        // is passed on unchanged to the search intent.
        productGroupName = getIntent().getStringExtra("ProductGroupName");
        productGroupId = getIntent().getStringExtra("ProductGroupId");

        navigationBarLeftButton = (ImageButton) findViewById(R.id.navigation_bar_left_button);
        navigationBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        productGroupTextView = (TextView) findViewById(R.id.product_group_textview);
        // The field is declared as a TextView but holds an EditText, and only setText and getText
        // are used on it.
        descriptionEditText = (EditText) findViewById(R.id.description_edittext);
        vehicleBrandTextView = (TextView) findViewById(R.id.vehicle_brand_textview);
        vehicleBrandLayout = (LinearLayout) findViewById(R.id.vehicle_brand_layout);
        vehicleBrandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseType = 0;
                alertSingleSelection();
            }
        });
        vehicleModelTextView = (TextView) findViewById(R.id.vehicle_model_textview);
        vehicleModelLayout = (LinearLayout) findViewById(R.id.vehicle_model_layout);
        vehicleModelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseType = 1;
                alertSingleSelection();
            }
        });
        productBrandTextView = (TextView) findViewById(R.id.product_brand_textview);
        productBrandLayout = (LinearLayout) findViewById(R.id.product_brand_layout);
        productBrandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseType = 2;
                alertSingleSelection();
            }
        });
        mainProductTextView = (TextView) findViewById(R.id.main_product_textview);
        mainProductLayout = (LinearLayout) findViewById(R.id.main_product_layout);
        mainProductLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseType = 3;
                alertSingleSelection();
            }
        });
        // Reset returns every index to its "all" entry and blanks the description through
        // setAllSelection. The fetched lists stay, including the model list loaded for the last
        // chosen brand.
        resetLayout = (LinearLayout) findViewById(R.id.reset_layout);
        resetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
            public void onClick(View view) {
                // Every filter is sent as its id, so a filter left on "all" sends the empty
                // string. For example, vehicle brand index 0 and product brand index 2 send "" and
                // productBrandIdList.get(2).
                Intent products = new Intent(SearchProductGroupActivity.this, ProductGroupListActivity.class);
                products.putExtra("ProductGroupId", productGroupId);
                products.putExtra("ProductGroupName", productGroupName);
                products.putExtra("SearchDescription", descriptionEditText.getText().toString());
                products.putExtra("SearchVehicleBrand", vehicleBrandIdList.get(vehicleBrandIndex));
                products.putExtra("SearchVehicleModel", vehicleModelIdList.get(vehicleModelIndex));
                products.putExtra("SearchProductBrand", productBrandIdList.get(productBrandIndex));
                products.putExtra("SearchMainProduct", mainProductIdList.get(mainProductIndex));

                startActivity(products);
            }
        });

        // The indices are reset and each list is cleared and seeded with the pair ("", "all").
        // This keeps index 0 valid before any response, and setAllSelection then shows "ALL" in
        // all four fields.
        productGroupTextView.setText(productGroupName);
        vehicleBrandIndex = 0;
        vehicleModelIndex = 0;
        productBrandIndex = 0;
        mainProductIndex = 0;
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

        // retrieveParam is asynchronous, so until it succeeds each filter offers only "all".
        setAllSelection();
        // API
        retrieveParam();

        delegate.isConnected(contentMain, this);
    }

    /**
     * Shows each filter's current name in upper case and blanks the description. The stored names
     * keep their case, so "all" displays as "ALL".
     */
    public void setAllSelection() {
        descriptionEditText.setText("");
        vehicleBrandTextView.setText(vehicleBrandNameList.get(vehicleBrandIndex).toUpperCase());
        vehicleModelTextView.setText(vehicleModelNameList.get(vehicleModelIndex).toUpperCase());
        productBrandTextView.setText(productBrandNameList.get(productBrandIndex).toUpperCase());
        mainProductTextView.setText(mainProductNameList.get(mainProductIndex).toUpperCase());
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
     * Returns true without inflating anything, so the activity shows no menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void alertSingleSelection() {
        // A fresh dialog is built on each opening and stored in dialogPopUp, replacing the earlier
        // one.
        dialogPopUp = new Dialog(this);
        dialogPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPopUp.setContentView(R.layout.alert_single_selection_list);
        dialogPopUp.setCanceledOnTouchOutside(true);

        Window window = dialogPopUp.getWindow();
        // The transparent background and match-parent size let the dialog layout itself draw the
        // visible box over the whole screen. Touching outside that box cancels the dialog.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        TextView titleTextView = (TextView) dialogPopUp.findViewById(R.id.title_textview);
        // The title follows chooseType, and main product is titled as product category. Any other
        // value leaves the layout's default title.
        if (chooseType == 0) {
            titleTextView.setText("Select Vehicle Brand");
        } else if (chooseType == 1) {
            titleTextView.setText("Select Vehicle Model");
        } else if (chooseType == 2) {
            titleTextView.setText("Select Product brand");
        } else if (chooseType == 3) {
            titleTextView.setText("Select Product Category");
        }

        ListView listView = (ListView) dialogPopUp.findViewById(R.id.list_view);
        AlertSingleSelectionAdapter adapter = new AlertSingleSelectionAdapter(this, 7);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                if (chooseType == 0) {
                    vehicleBrandIndex = index;
                    vehicleBrandTextView.setText(vehicleBrandNameList.get(vehicleBrandIndex).toUpperCase());
                    // A new vehicle brand refetches the model list. Choosing "all" sends the empty
                    // id. The old brand's models are dropped first, so a failed request leaves
                    // the model on "all" and not on a model of another brand.
                    vehicleModelIdList.subList(1, vehicleModelIdList.size()).clear();
                    vehicleModelNameList.subList(1, vehicleModelNameList.size()).clear();
                    vehicleModelIndex = 0;
                    vehicleModelTextView.setText(vehicleModelNameList.get(vehicleModelIndex).toUpperCase());
                    retrieveVehicleModel();
                } else if (chooseType == 1) {
                    // Picking a model leaves the brand as it is. Only a brand change refetches the
                    // model list.
                    vehicleModelIndex = index;
                    vehicleModelTextView.setText(vehicleModelNameList.get(vehicleModelIndex).toUpperCase());
                } else if (chooseType == 2) {
                    productBrandIndex = index;
                    productBrandTextView.setText(productBrandNameList.get(productBrandIndex).toUpperCase());
                } else if (chooseType == 3) {
                    mainProductIndex = index;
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

    private void retrieveParam() {
        // When there is no network, no request is sent, the filters keep only "all", and a
        // no-connection snackbar is shown.
        if (Utility.isNetworkConnected(SearchProductGroupActivity.this)) {
            AsynRestClient.retrieveParam(new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                    delegate.showProgressDialog(SearchProductGroupActivity.this, "", getResources().getString(R.string.progress_loading));
                }

                @Override
                public void onFinish() {
                    // onFinish dismisses the progress dialog that onStart opened, after either
                    // success or failure.
                    delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    // The body is decoded with the platform default charset.
                    String responseString = new String(binaryData);
                    // The server's nulls are rewritten textually before parsing, so getString
                    // later returns an empty string rather than failing on a JSON null. For
                    // example, "id":null becomes "id":"". Only a null value matches, not the
                    // four letters inside names.
                    responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");
                    // Collapses any run of four quote characters left by the previous rewrite into
                    // a single empty string literal.
                    responseString = responseString.replace("\"\"\"\"", "\"\"");
                    // The whole response is logged at error level under the "Response" tag.
                    Log.e("Response", responseString);

                    try {
                        // The sections are parsed in order: vehicle brand, then product brand,
                        // then main product. A JSONException stops the parse at that point, and
                        // entries already appended stay. For example, a missing "mainproduct" key
                        // keeps both brand lists filled but leaves main product with "all" only.
                        JSONObject responseObject = new JSONObject(responseString);
                        JSONObject vehicleBrand = responseObject.getJSONObject("vehiclebrand");
                        JSONArray vehicleBrandArray = vehicleBrand.getJSONArray("data");
                        for (int i = 0; i < vehicleBrandArray.length(); i++) {
                            JSONObject vehicleBrandObject = (JSONObject) vehicleBrandArray.get(i);
                            // Entries are appended after the sentinel, so server item i ends up at
                            // list position i + 1. Running this twice without the clearing in
                            // onCreate would duplicate the entries.
                            vehicleBrandIdList.add(vehicleBrandObject.getString("id"));
                            vehicleBrandNameList.add(vehicleBrandObject.getString("name"));
                        }

                        JSONObject productBrand = responseObject.getJSONObject("productbrand");
                        JSONArray productBrandArray = productBrand.getJSONArray("data");
                        for (int i = 0; i < productBrandArray.length(); i++) {
                            JSONObject productBrandObject = (JSONObject) productBrandArray.get(i);
                            productBrandIdList.add(productBrandObject.getString("id"));
                            productBrandNameList.add(productBrandObject.getString("name"));
                        }

                        JSONObject mainProduct = responseObject.getJSONObject("mainproduct");
                        JSONArray mainProductArray = mainProduct.getJSONArray("data");
                        for (int i = 0; i < mainProductArray.length(); i++) {
                            JSONObject mainProductObject = (JSONObject) mainProductArray.get(i);
                            mainProductIdList.add(mainProductObject.getString("id"));
                            mainProductNameList.add(mainProductObject.getString("name"));
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    // On an HTTP failure, a generic error snackbar is shown and the lists keep
                    // only their "all" entries.
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        } else {
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }

    private void retrieveVehicleModel() {
        if (Utility.isNetworkConnected(this)) {
            // Sends the id of the currently selected brand, read when the request starts.
            AsynRestClient.retrieveVehicleModel(vehicleBrandIdList.get(vehicleBrandIndex), new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    delegate.showProgressDialog(SearchProductGroupActivity.this, "", getResources().getString(R.string.progress_loading));
                }

                @Override
                public void onFinish() {
                    delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    // Applies the same null rewriting as retrieveParam, so getString below yields
                    // "" for a null id or name.
                    String responseString = new String(binaryData);
                    responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");
                    responseString = responseString.replace("\"\"\"\"", "\"\"");
                    Log.e("Response", responseString);

                    // The list is rebuilt only once a response arrives. Until then, it holds only
                    // the sentinel that the brand choice left.
                    vehicleModelIdList.clear();
                    vehicleModelNameList.clear();
                    vehicleModelIdList.add("");
                    vehicleModelNameList.add("ALL");
                    // The index is reset because the old position may not exist in the new
                    // list, even when the response fails to parse. The text is set without
                    // toUpperCase, but the sentinel is already upper case.
                    vehicleModelIndex = 0;
                    vehicleModelTextView.setText(vehicleModelNameList.get(vehicleModelIndex));
                    try {
                        // A parse failure leaves the list with just the "ALL" entry rebuilt above,
                        // because the rebuild happens before parsing.
                        JSONObject responseObject = new JSONObject(responseString);
                        JSONArray vehicleModelArray = responseObject.getJSONArray("data");
                        for (int i = 0; i < vehicleModelArray.length(); i++) {
                            JSONObject vehicleModelObject = (JSONObject) vehicleModelArray.get(i);
                            // Server model i lands at position i + 1, after the sentinel.
                            vehicleModelIdList.add(vehicleModelObject.getString("id"));
                            vehicleModelNameList.add(vehicleModelObject.getString("name"));
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    // A failed request leaves the model list as the brand pick left it, holding
                    // only the "all" entry with the index at 0.
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        } else {
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }
}
