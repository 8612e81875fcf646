/*
 * Collects a company's registration details on one form and sends them to the server through
 * AsynRestClient. On start, retrieveParam loads the options for five tag groups plus the countries
 * and states. Picking a state or a country in the shared selection dialog reloads areas or states
 * through retrieveArea and retrieveState. Every option is kept as parallel id and name lists, and
 * an index field or a tag position links the shown name to the id that is sent. Pressing register
 * checks the form, then uploads an optional logo with uploadFile, whose success starts
 * registerCompany; without a logo, registerCompany runs at once.
 */
package my.com.calrotia.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import my.com.calrotia.android.R;
import my.com.calrotia.android.adapter.AlertSingleSelectionAdapter;
import my.com.calrotia.android.data.AppDelegate;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.data.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All form state lives in the fields below. The click listeners, the selection dialog and the HTTP
 * callbacks all read and write these same fields, so the meaning of an index depends on which list
 * was loaded last.
 */
public class CompanyRegistrationActivity extends AppCompatActivity {

    /**
     * Root layout of the screen, used as the anchor view for every snackbar this activity shows.
     */
    private LinearLayout contentMain;

    /**
     * Application object cast to AppDelegate, set first in onCreate; it supplies the snackbars,
     * the progress dialog and the connectivity check used throughout.
     */
    private AppDelegate delegate;

    public ImageButton navigationBarLeftButton;
    public TextView navigationBarTitle;

    public ImageView companyLogoImageView;
    public ImageView closeButtonImageView;

    public LinearLayout businessTypeClickLayout;
    public LinearLayout sparepartsTypeClickLayout;
    public LinearLayout vehicleBrandClickLayout;
    public LinearLayout mainProductClickLayout;
    public LinearLayout productBrandClickLayout;

    public LinearLayout businessTypeShowLayout;
    public LinearLayout sparepartsTypeShowLayout;
    public LinearLayout vehicleBrandShowLayout;
    public LinearLayout mainProductShowLayout;
    public LinearLayout productBrandShowLayout;

    public EditText companyNameEditText;
    public EditText companyRegNoEditText;
    public EditText descriptionEditText;
    public EditText addressEditText;
    public EditText postcodeEditText;
    public EditText cityEditText;
    public EditText stateEditText;
    public EditText countryEditText;
    public EditText telephoneEditText;
    public EditText faxEditText;
    public EditText emailEditText;
    public EditText websiteEditText;
    public EditText mainContactNameEditText;
    public EditText salesContactName1EditText;
    public EditText salesContactHandphone1EditText;
    public EditText salesContactName2EditText;
    public EditText salesContactHandphone2EditText;
    public EditText salesContactName3EditText;
    public EditText salesContactHandphone3EditText;
    public EditText personInChargeNameEditText;
    public EditText personInChargeHandphoneEditText;
    public EditText introducedByEditText;
    public EditText introducerCompanyEditText;
    public EditText introducerHandphoneEditText;

    public EditText businessTypeOtherEditText;
    public EditText sparePartsOtherEditText;
    public EditText vehicleBrandOtherEditText;
    public EditText mainProductOtherEditText;
    public EditText productBrandOtherEditText;

    public Button registerButton;

    public TextView personInChargeName0TextView;
    public TextView personInChargeHandphone0TextView;
    public TextView introducedBy0TextView;
    public TextView introducerCompany0TextView;
    public TextView introducerHandphone0TextView;

    public Dialog dialogPopUp;

    public TagFlowLayout businessTypeFlowLayout;
    public TagFlowLayout sparePartsTypeFlowLayout;
    public TagFlowLayout vehicleBrandFlowLayout;
    public TagFlowLayout mainProductFlowLayout;
    public TagFlowLayout productBrandFlowLayout;

    public TagAdapter<String> businessTypeTagAdapter;
    public TagAdapter<String> sparePartsTypeTagAdapter;
    public TagAdapter<String> vehicleBrandTagAdapter;
    public TagAdapter<String> mainProductTagAdapter;
    public TagAdapter<String> productBrandTagAdapter;

    public ImageView businessTypeImageView;
    public ImageView sparepartsTypeImageView;
    public ImageView vehicleBrandImageView;
    public ImageView mainProductImageView;
    public ImageView productBrandImageView;
    /**
     * Expanded state of each tag group's show layout. These start true so that the five showLayout
     * calls at the end of onCreate flip every group to collapsed.
     */
    public boolean businessTypeVisible = true;
    public boolean sparepartsTypeVisible = true;
    public boolean vehicleBrandVisible = true;
    public boolean mainProductVisible = true;
    public boolean productBrandVisible = true;

    /**
     * Path of the resized logo file. A non-empty value is what makes the register button upload
     * the logo before registering, and the close button resets it to "".
     */
    private String resizedImagePath = "";
    /**
     * File name of the resized logo, taken from the text after its last slash, and its size as
     * read by Utility.getFileSize. Both are set in setPhoto and reset by the close button.
     */
    private String imageName = "";
    private long imageSize = 0;

    /**
     * Position of the chosen state in stateIdList and stateNameList. registerCompany and
     * retrieveArea send stateIdList.get(stateIndex), so it must stay within the current state
     * list.
     */
    public int stateIndex = 0;
    /**
     * Each id list and its name list are filled in the same loop iteration, so entry i of both
     * describes the same option. Example: ids ["4","9"] and names ["A","B"] mean that picking "B"
     * sends "9".
     */
    public ArrayList<String> stateIdList = new ArrayList<>();
    public ArrayList<String> stateNameList = new ArrayList<>();

    /**
     * Position of the chosen area in areaIdList. registerCompany sends areaIdList.get(areaIndex).
     */
    public int areaIndex = 0;
    public ArrayList<String> areaIdList = new ArrayList<>();
    public ArrayList<String> areaNameList = new ArrayList<>();

    /**
     * Position of the chosen country. retrieveParam sets it to 0 when countries arrive, so the
     * first country is chosen before the user taps anything.
     */
    public int countryIndex = 0;
    public ArrayList<String> countryIdList = new ArrayList<>();
    public ArrayList<String> countryNameList = new ArrayList<>();
    /**
     * Filled in step with countryIdList for each parsed country, so entry i of every country list
     * belongs to the same country.
     */
    public ArrayList<String> countryCode2List = new ArrayList<>();
    public ArrayList<String> countryCode3List = new ArrayList<>();
    public ArrayList<String> countryIntCodeList = new ArrayList<>();

    public int productBrandIndex = 0;
    public ArrayList<String> productBrandIdList = new ArrayList<>();
    public ArrayList<String> productBrandNameList = new ArrayList<>();

    public int mainProductIndex = 0;
    public ArrayList<String> mainProductIdList = new ArrayList<>();
    public ArrayList<String> mainProductNameList = new ArrayList<>();

    public int vehicleBrandIndex = 0;
    public ArrayList<String> vehicleBrandIdList = new ArrayList<>();
    public ArrayList<String> vehicleBrandNameList = new ArrayList<>();

    public int sparepartsTypeIndex = 0;
    public ArrayList<String> sparepartsTypeIdList = new ArrayList<>();
    public ArrayList<String> sparepartsTypeNameList = new ArrayList<>();

    public int businessTypeIndex = 0;
    public ArrayList<String> businessTypeIdList = new ArrayList<>();
    public ArrayList<String> businessTypeNameList = new ArrayList<>();

    public int chooseType = 0; //0 = state, 1 = area, 2 = country

    /**
     * Server-side file name that uploadFile reads from the upload response. It is passed as the
     * first argument of the registration call and stays "" when no logo has been uploaded.
     */
    public String uploadedPhotoName = "";

    /**
     * Source path of the picked or captured image. triggerCamera sets it before the camera starts
     * and a gallery result overwrites it, so notifyImageResult always reads the path of the latest
     * source.
     */
    private String imagePath = "";
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells gallery and camera
     * results apart by them.
     */
    private int LIBRARY_IMAGE_RESULT_CODE = 1;
    private int CAMERA_IMAGE_RESULT_CODE = 2;

    public final int REQUEST_CODE_CALL_PHONE_PERMISSIONS = 3;
    /**
     * Identifies the camera permission request in onRequestPermissionsResult. Permission results
     * and activity results arrive through separate callbacks, so this code and the activity result
     * codes are matched independently.
     */
    public final int PERMISSIONS_REQUEST_CAMERA = 1028;

    /**
     * Wires every view and listener, restores the introducer fields from preferences, collapses
     * the five groups and starts retrieveParam. The register listener reads fields such as
     * personInChargeHandphoneEditText that are assigned further down. This works because the
     * listener only runs on a tap, after onCreate has returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        delegate = (AppDelegate) getApplication();

        setContentView(R.layout.activity_company_registration);

        contentMain = (LinearLayout) findViewById(R.id.content_main);

        // Keeps the soft keyboard hidden when the screen opens, although companyNameEditText is
        // given focus at the end of this method.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        navigationBarLeftButton = (ImageButton) findViewById(R.id.navigation_bar_left_button);
        navigationBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        navigationBarLeftButton.setImageResource(R.drawable.back_icon_selector);
        navigationBarTitle = (TextView) findViewById(R.id.navigation_bar_title);
        navigationBarTitle.setText("Registration");

        companyLogoImageView = (ImageView) findViewById(R.id.company_logo_imageview);
        companyLogoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertImagePickerSource();
            }
        });

        closeButtonImageView = (ImageView) findViewById(R.id.close_imageview);
        closeButtonImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                // Removing the logo clears both the local path and any name from an earlier
                // upload. A following register then skips uploadFile and sends an empty photo
                // name.
                resizedImagePath = "";
                imageName = "";
                imageSize = 0;
                uploadedPhotoName = "";
                Glide.with(CompanyRegistrationActivity.this).load(R.drawable.default_image).into(companyLogoImageView);
                closeButtonImageView.setVisibility(View.GONE);
            }
        });
        // The close button stays hidden until setPhoto has loaded a logo.
        closeButtonImageView.setVisibility(View.GONE);

        businessTypeFlowLayout = (TagFlowLayout) findViewById(R.id.business_type_flowlayout);
        sparePartsTypeFlowLayout = (TagFlowLayout) findViewById(R.id.spare_parts_type_flowlayout);
        vehicleBrandFlowLayout = (TagFlowLayout) findViewById(R.id.vehicle_brand_flowlayout);
        mainProductFlowLayout = (TagFlowLayout) findViewById(R.id.main_product_flowlayout);
        productBrandFlowLayout = (TagFlowLayout) findViewById(R.id.product_brand_flowlayout);

        businessTypeShowLayout = (LinearLayout) findViewById(R.id.business_type_showlayout);
        sparepartsTypeShowLayout = (LinearLayout) findViewById(R.id.spareparts_type_showlayout);
        vehicleBrandShowLayout = (LinearLayout) findViewById(R.id.vehicle_brand_showlayout);
        mainProductShowLayout = (LinearLayout) findViewById(R.id.main_product_showlayout);
        productBrandShowLayout = (LinearLayout) findViewById(R.id.product_brand_showlayout);

        businessTypeClickLayout = (LinearLayout) findViewById(R.id.business_type_clicklayout);
        // Each header row toggles its own group by passing a fixed index to showLayout: 0 business
        // type, 1 spare parts, 2 vehicle brand, 3 main product, 4 product brand.
        businessTypeClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLayout(0);
            }
        });
        sparepartsTypeClickLayout = (LinearLayout) findViewById(R.id.spareparts_type_clicklayout);
        sparepartsTypeClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLayout(1);
            }
        });
        vehicleBrandClickLayout = (LinearLayout) findViewById(R.id.vehicle_brand_clicklayout);
        vehicleBrandClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLayout(2);
            }
        });
        mainProductClickLayout = (LinearLayout) findViewById(R.id.main_product_clicklayout);
        mainProductClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLayout(3);
            }
        });
        productBrandClickLayout = (LinearLayout) findViewById(R.id.product_brand_clicklayout);
        productBrandClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLayout(4);
            }
        });

        businessTypeImageView = (ImageView) findViewById(R.id.business_type_imageview);
        sparepartsTypeImageView = (ImageView) findViewById(R.id.spareparts_type_imageview);
        vehicleBrandImageView = (ImageView) findViewById(R.id.vehicle_brand_imageview);
        mainProductImageView = (ImageView) findViewById(R.id.main_product_imageview);
        productBrandImageView = (ImageView) findViewById(R.id.product_brand_imageview);

        businessTypeOtherEditText = (EditText) findViewById(R.id.business_type_others_edittext);
        sparePartsOtherEditText = (EditText) findViewById(R.id.spare_parts_others_edittext);
        vehicleBrandOtherEditText = (EditText) findViewById(R.id.vehicle_brand_others_edittext);
        mainProductOtherEditText = (EditText) findViewById(R.id.main_product_others_edittext);
        productBrandOtherEditText = (EditText) findViewById(R.id.product_brand_others_edittext);

        companyNameEditText = (EditText) findViewById(R.id.company_name_edittext);
        companyRegNoEditText = (EditText) findViewById(R.id.company_reg_no_edittext);
        descriptionEditText = (EditText) findViewById(R.id.description_edittext);
        addressEditText = (EditText) findViewById(R.id.address_edittext);
        postcodeEditText = (EditText) findViewById(R.id.postcode_edittext);
        cityEditText = (EditText) findViewById(R.id.city_edittext);
        // The city, state and country fields share one dialog. Each listener sets chooseType
        // before opening it, and the dialog's title and item listener read chooseType again at the
        // moment of the tap.
        cityEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //alert pop up to choose area based on state
                chooseType = 1;
                alertSingleSelection();
            }
        });
        stateEditText = (EditText) findViewById(R.id.state_edittext);
        stateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //alert pop up to choose state
                chooseType = 0;
                alertSingleSelection();
            }
        });
        countryEditText = (EditText) findViewById(R.id.country_edittext);
        countryEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //alert pop up to choose country
                chooseType = 2;
                alertSingleSelection();
            }
        });
        telephoneEditText = (EditText) findViewById(R.id.telephone_edittext);
        faxEditText = (EditText) findViewById(R.id.fax_edittext);
        emailEditText = (EditText) findViewById(R.id.email_edittext);
        websiteEditText = (EditText) findViewById(R.id.website_edittext);

        mainContactNameEditText = (EditText) findViewById(R.id.main_contact_name_edittext);
        salesContactName1EditText = (EditText) findViewById(R.id.sales_contact_name_1_edittext);
        salesContactHandphone1EditText = (EditText) findViewById(R.id.sales_contact_handphone_1_edittext);
        salesContactName2EditText = (EditText) findViewById(R.id.sales_contact_name_2_edittext);
        salesContactHandphone2EditText = (EditText) findViewById(R.id.sales_contact_handphone_2_edittext);
        salesContactName3EditText = (EditText) findViewById(R.id.sales_contact_name_3_edittext);
        salesContactHandphone3EditText = (EditText) findViewById(R.id.sales_contact_handphone_3_edittext);

        registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every required field is checked rather than stopping at the first blank one, so
                // all field errors appear together. A field that is now filled has its earlier
                // error cleared with setError(null).
                boolean isError = false;
                if(companyNameEditText.getText().toString().equals(""))
                {
                    companyNameEditText.setError("Company Name cannot be blank");
                    isError = true;
                }
                else
                    companyNameEditText.setError(null);
                if(companyRegNoEditText.getText().toString().equals(""))
                {
                    companyRegNoEditText.setError("Company Registration Number cannot be blank");
                    isError = true;
                }
                else
                    companyRegNoEditText.setError(null);
                if(telephoneEditText.getText().toString().equals(""))
                {
                    telephoneEditText.setError("Telephone cannot be blank");
                    isError = true;
                }
                else
                    telephoneEditText.setError(null);
                if(mainContactNameEditText.getText().toString().equals(""))
                {
                    mainContactNameEditText.setError("Main contact name cannot be blank");
                    isError = true;
                }
                else
                    mainContactNameEditText.setError(null);
                if(addressEditText.getText().toString().equals(""))
                {
                    addressEditText.setError("Address cannot be blank");
                    isError = true;
                }
                else
                    addressEditText.setError(null);
                if(stateEditText.getText().toString().equals(""))
                {
                    stateEditText.setError("You need to select a state");
                    isError = true;
                }
                else
                    stateEditText.setError(null);
                if(cityEditText.getText().toString().equals(""))
                {
                    cityEditText.setError("You need to select an city");
                    isError = true;
                }
                else
                    cityEditText.setError(null);
                if(countryEditText.getText().toString().equals(""))
                {
                    countryEditText.setError("Country cannot be blank");
                    isError = true;
                }
                else
                    countryEditText.setError(null);
                if(postcodeEditText.getText().toString().equals(""))
                {
                    postcodeEditText.setError("Postcode cannot be blank");
                    isError = true;
                }
                else
                    postcodeEditText.setError(null);
                // Guards the person in charge handphone. That field is assigned later in onCreate,
                // but it is always set by the time a tap runs this code.
                if(personInChargeHandphoneEditText.getText().toString().equals(""))
                {
                    personInChargeHandphoneEditText.setError("Person in charge handphone cannot be blank");
                    isError = true;
                }
                else
                    personInChargeHandphoneEditText.setError(null);

                // A tag group passes when at least one tag is selected or its Other text is
                // non-empty. Each failing group adds one line. Example: no business type tag and
                // an empty Other box, with the rest filled, gives exactly one line.
                String errorMessage = "";
                if(businessTypeFlowLayout.getSelectedList().size() == 0 && businessTypeOtherEditText.getText().toString().equals(""))
                {
                    errorMessage += "Choose at least one of Business Type or key in something to Other column\n";
                }
                if(sparePartsTypeFlowLayout.getSelectedList().size() == 0 && sparePartsOtherEditText.getText().toString().equals(""))
                {
                    errorMessage += "Choose at least one of Spareparts Type or key in something to Other column\n";
                }
                if(vehicleBrandFlowLayout.getSelectedList().size() == 0 && vehicleBrandOtherEditText.getText().toString().equals(""))
                {
                    errorMessage += "Choose at least one of Vehicle Brand or key in something to Other column\n";
                }
                if(mainProductFlowLayout.getSelectedList().size() == 0 && mainProductOtherEditText.getText().toString().equals(""))
                {
                    errorMessage += "Choose at least one of Product Category or key in something to Other column\n";
                }
                if(productBrandFlowLayout.getSelectedList().size() == 0 && productBrandOtherEditText.getText().toString().equals(""))
                {
                    errorMessage += "Choose at least one of Product Brand or key in something to Other column\n";
                }
                // A tag-group message takes precedence. Any field errors set above stay visible,
                // and nothing is sent. Example: a blank company name with every group filled gives
                // isError true and an empty errorMessage, so neither branch sends anything.
                if(!errorMessage.equals(""))
                {
                    delegate.showSnackBar(errorMessage, contentMain);
                }
                else if(!isError)
                {
                    if(Utility.isNetworkConnected(CompanyRegistrationActivity.this))
                    {
                        // A non-empty resizedImagePath means a logo is waiting. uploadFile calls
                        // registerCompany only after the upload succeeds, so the registration
                        // carries the uploaded file name.
                        if(!resizedImagePath.equals(""))
                        {
                            uploadFile();
                        }
                        else
                        {
                            registerCompany();
                        }
                    }
                    else
                    {
                        delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
                    }
                }
            }
        });

        personInChargeNameEditText = (EditText) findViewById(R.id.person_in_charge_name_edittext);
        personInChargeHandphoneEditText = (EditText) findViewById(R.id.person_in_charge_handphone_edittext);
        introducedByEditText = (EditText) findViewById(R.id.introduced_by_edittext);
        introducerCompanyEditText = (EditText) findViewById(R.id.introducer_company_edittext);
        introducerHandphoneEditText = (EditText) findViewById(R.id.introducer_handphone_edittext);

        personInChargeName0TextView = (TextView) findViewById(R.id.personincharge20_textview);
        personInChargeHandphone0TextView = (TextView) findViewById(R.id.personinchargehandphone20_textview);
        introducedBy0TextView = (TextView) findViewById(R.id.introducedby20_textview);
        introducerCompany0TextView = (TextView) findViewById(R.id.introducercompany20_textview);
        introducerHandphone0TextView = (TextView) findViewById(R.id.introducerhandphone20_textview);

        // These lists are cleared here because retrieveParam appends to them without clearing them
        // first.
        businessTypeIdList.clear();
        businessTypeNameList.clear();
        sparepartsTypeIdList.clear();
        sparepartsTypeNameList.clear();
        vehicleBrandIdList.clear();
        vehicleBrandNameList.clear();
        mainProductIdList.clear();
        mainProductNameList.clear();
        mainProductIdList.clear();
        productBrandIdList.clear();
        productBrandNameList.clear();
        countryIdList.clear();
        countryNameList.clear();
        countryCode2List.clear();
        countryCode3List.clear();
        countryIntCodeList.clear();
        stateIdList.clear();
        stateNameList.clear();
        areaIdList.clear();
        areaNameList.clear();

        // Restores the introducer fields saved after the last successful registration response.
        // The name falls back to "", while company and handphone fall back to whatever text the
        // field already holds from the layout.
        SharedPreferences shared = getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
        introducedByEditText.setText((shared.getString(getResources().getString(R.string.param_intro_by), "")));
        introducerCompanyEditText.setText((shared.getString(getResources().getString(R.string.param_intro_company), introducerCompanyEditText.getText().toString())));
        introducerHandphoneEditText.setText((shared.getString(getResources().getString(R.string.param_intro_hp), introducerHandphoneEditText.getText().toString())));

        // Each call flips a flag that starts true, so all five groups start collapsed with the
        // down arrow shown.
        showLayout(0);//business type
        showLayout(1);//spareparts type
        showLayout(2);//vehicle brand
        showLayout(3);//product category
        showLayout(4);//product brand

        companyNameEditText.requestFocus();

        // retrieveParam runs asynchronously. Until it succeeds, the five flow layouts have no
        // adapter and the id and name lists are empty.
        retrieveParam();
        delegate.isConnected(contentMain, this);
    }

    /**
     * Toggles one group: it flips the group's flag, shows or hides its layout and swaps the arrow
     * (up when expanded, down when collapsed). Focus moves to the group's layout either way. An
     * index outside 0 to 4 changes nothing.
     */
    public void showLayout(int index) {
        if (index == 0) {
            if (businessTypeVisible) {
                businessTypeVisible = false;
                businessTypeShowLayout.setVisibility(View.GONE);
                businessTypeImageView.setImageResource(R.drawable.down_arrow_icon);
                businessTypeShowLayout.requestFocus();
            } else {
                businessTypeVisible = true;
                businessTypeShowLayout.setVisibility(View.VISIBLE);
                businessTypeImageView.setImageResource(R.drawable.up_arrow_icon);
                businessTypeShowLayout.requestFocus();
            }
        } else if (index == 1) {
            if (sparepartsTypeVisible) {
                sparepartsTypeVisible = false;
                sparepartsTypeShowLayout.setVisibility(View.GONE);
                sparepartsTypeImageView.setImageResource(R.drawable.down_arrow_icon);
                sparepartsTypeShowLayout.requestFocus();
            } else {
                sparepartsTypeVisible = true;
                sparepartsTypeShowLayout.setVisibility(View.VISIBLE);
                sparepartsTypeImageView.setImageResource(R.drawable.up_arrow_icon);
                sparepartsTypeShowLayout.requestFocus();
            }
        } else if (index == 2) {
            if (vehicleBrandVisible) {
                vehicleBrandVisible = false;
                vehicleBrandShowLayout.setVisibility(View.GONE);
                vehicleBrandImageView.setImageResource(R.drawable.down_arrow_icon);
                vehicleBrandShowLayout.requestFocus();
            } else {
                vehicleBrandVisible = true;
                vehicleBrandShowLayout.setVisibility(View.VISIBLE);
                vehicleBrandImageView.setImageResource(R.drawable.up_arrow_icon);
                vehicleBrandShowLayout.requestFocus();
            }
        } else if (index == 3) {
            if (mainProductVisible) {
                mainProductVisible = false;
                mainProductShowLayout.setVisibility(View.GONE);
                mainProductImageView.setImageResource(R.drawable.down_arrow_icon);
                mainProductShowLayout.requestFocus();
            } else {
                mainProductVisible = true;
                mainProductShowLayout.setVisibility(View.VISIBLE);
                mainProductImageView.setImageResource(R.drawable.up_arrow_icon);
                mainProductShowLayout.requestFocus();
            }
        } else if (index == 4) {
            if (productBrandVisible) {
                productBrandVisible = false;
                productBrandShowLayout.setVisibility(View.GONE);
                productBrandImageView.setImageResource(R.drawable.down_arrow_icon);
                productBrandShowLayout.requestFocus();
            } else {
                productBrandVisible = true;
                productBrandShowLayout.setVisibility(View.VISIBLE);
                productBrandImageView.setImageResource(R.drawable.up_arrow_icon);
                productBrandShowLayout.requestFocus();
            }
        }
    }

    /**
     * Item 0 opens the gallery and any other item opens the camera, so the order of the two
     * strings added here must match that branch.
     */
    public void alertImagePickerSource() {
        ArrayList<String> imageSourceList = new ArrayList<>();
        imageSourceList.add(getResources().getString(R.string.gallery));
        imageSourceList.add(getResources().getString(R.string.camera));

        CharSequence[] items = imageSourceList.toArray(new CharSequence[imageSourceList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(CompanyRegistrationActivity.this);
        builder.setTitle(getResources().getString(R.string.choose_action));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // The picked image comes back through onActivityResult under
                    // LIBRARY_IMAGE_RESULT_CODE as a content Uri in the result data.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, LIBRARY_IMAGE_RESULT_CODE);
                } else {
                    int permissionCheck = ContextCompat.checkSelfPermission(CompanyRegistrationActivity.this, Manifest.permission.CAMERA);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // The permission is asked for on each tap, also after an earlier denial;
                        // onRequestPermissionsResult opens the camera once it is granted.
                        ActivityCompat.requestPermissions(CompanyRegistrationActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
                    } else {
                        triggerCamera();
                    }
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Creates a new .jpg path from the external storage root, AppDelegate.appPath and a generated
     * name, and stores it in imagePath. It then asks the camera app to write the photo there. The
     * camera result carries no path, so onActivityResult relies on this field. Read-only or absent
     * storage gives the same error snackbar.
     */
    public void triggerCamera() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + AppDelegate.appPath
                    + Utility.fileNameGenerator(this) + ".jpg";
            File f = new File(imagePath);
            Uri u = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                u = FileProvider.getUriForFile(this, "my.com.calrotia.android.provider", f);
            else
                u = Uri.fromFile(f);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, u);

            startActivityForResult(i, CAMERA_IMAGE_RESULT_CODE);
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            delegate.showSnackBar(getResources().getText(R.string.error_unable_to_open_camera) + "", contentMain);
        } else {
            delegate.showSnackBar(getResources().getText(R.string.error_unable_to_open_camera) + "", contentMain);
        }
    }

    /**
     * Only the camera request is handled here. A grant opens the camera at once, and a denial or
     * cancellation shows the same error as unusable storage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            // results are empty when the request was cancelled
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                triggerCamera();
            } else {
                delegate.showSnackBar(getResources().getText(R.string.error_unable_to_open_camera) + "", contentMain);
            }
        }
    }

    /**
     * A gallery result needs RESULT_OK and non-null data. A camera result needs only RESULT_OK,
     * because the photo path was fixed in triggerCamera. A cancelled pick leaves every field as it
     * was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LIBRARY_IMAGE_RESULT_CODE && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            // Looks up the file path of the picked image through the MediaStore DATA column of the
            // returned content Uri, because setPhoto works on file paths.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            // No cursor, no row or no DATA column leaves the path null, which setPhoto reports.
            String picturePath = null;
            if (cursor != null) {
                try {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (cursor.moveToFirst() && columnIndex >= 0) {
                        picturePath = cursor.getString(columnIndex);
                    }
                } finally {
                    cursor.close();
                }
            }

            imagePath = picturePath;
            notifyImageResult();
        }
        else if (requestCode == CAMERA_IMAGE_RESULT_CODE && resultCode == RESULT_OK) {
            notifyImageResult();
        }
    }

    /**
     * Single entry point for both image sources. It reads the imagePath field rather than taking
     * an argument, so that field must be set before this is called.
     */
    public void notifyImageResult() {
        setPhoto(imagePath);
    }

    /**
     * Builds a full-screen dialog with a transparent background and a title chosen by chooseType,
     * and keeps it in dialogPopUp so the item and close listeners can dismiss it. A chooseType
     * outside 0 to 2 leaves the layout's own title text.
     */
    public void alertSingleSelection()
    {
        dialogPopUp = new Dialog(this);
        dialogPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPopUp.setContentView(R.layout.alert_single_selection_list);
        dialogPopUp.setCanceledOnTouchOutside(true);

        // setting layout as transparent
        Window window = dialogPopUp.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        TextView titleTextView = (TextView) dialogPopUp.findViewById(R.id.title_textview);
        if(chooseType == 1) {
            titleTextView.setText("Select Area");
        }
        else if (chooseType == 0)
        {
            titleTextView.setText("Select State");
        }
        else if(chooseType == 2)
        {
            titleTextView.setText("Select Country");
        }

        ListView listView = (ListView) dialogPopUp.findViewById(R.id.list_view);
        AlertSingleSelectionAdapter adapter = new AlertSingleSelectionAdapter(this, 1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Choosing a state clears the city text, shows the state name in upper case and
                // loads the areas for the current country and that state. Example: a tap on row 3
                // sets stateIndex to 3 and calls retrieveArea with stateIdList.get(3).
                if(chooseType == 0) {
                    areaIndex = index;
                    cityEditText.setText("");
                    stateIndex = index;
                    stateEditText.setText(stateNameList.get(stateIndex).toUpperCase());
                    retrieveArea();
                }
                else if (chooseType == 1)
                {
                    // Choosing an area records its position for registerCompany and shows the name
                    // in upper case.
                    areaIndex = index;
                    cityEditText.setText(areaNameList.get(areaIndex).toUpperCase());
                }
                else if(chooseType == 2)
                {
                    // Choosing a country resets the state and area indexes to 0 and clears their
                    // text, because the old ids belong to the previous country.
                    // retrieveState(false) then reloads the states without choosing one, and the
                    // empty state text makes validation ask for a new pick.
                    areaIndex = 0;
                    cityEditText.setText("");
                    stateIndex = 0;
                    stateEditText.setText("");
                    countryIndex = index;
                    countryEditText.setText(countryNameList.get(countryIndex).toUpperCase());
                    retrieveState(false);
                }
                // The dialog closes after any row tap, whichever chooseType is set.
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
     * Only delegates to the superclass; no form state is refreshed on resume or saved on pause.
     */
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
     * Returns true without adding any items, so this activity puts no entries in the options menu.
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
     * Reached through notifyImageResult for both gallery and camera images. On success the close
     * button appears, so the logo can be removed again.
     */
    public void setPhoto(String imagePath) {
        try {
            // The logo is resized within AppDelegate.maxImageSize on both sides, and the resized
            // file is what gets uploaded. If any step throws, the fields set before the failure
            // keep their new values and the rest keep their old ones, and an error is shown.
            resizedImagePath = Utility.getResizedImagePathFromOriginalPath(this, imagePath, AppDelegate.maxImageSize, AppDelegate.maxImageSize);
            // The name is the text after the last slash. Example: "/x/y/logo.jpg" gives
            // "logo.jpg"; a path with no slash gives lastIndexOf -1, so substring starts at 0 and
            // the whole string is kept.
            imageName = resizedImagePath.substring(resizedImagePath.lastIndexOf("/") + 1);
            imageSize = Utility.getFileSize(resizedImagePath);
            Glide.with(this).load(new File(resizedImagePath)).into(companyLogoImageView);
            closeButtonImageView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
            delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
        }
    }

    /**
     * Loads everything the form needs in one request. Five groups sit under their own key with a
     * "data" array of id and name, countries sit under "country"."countries" with code fields, and
     * states under "state"."states". The progress dialog spans onStart to onFinish.
     */
    private void retrieveParam()
    {
        AsynRestClient.retrieveParam(new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                delegate.showProgressDialog(CompanyRegistrationActivity.this, "", getResources().getString(R.string.progress_loading));
            }

            @Override
            public void onFinish() {
                delegate.dismissProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                String responseString = new String(responseBody);
                // Every JSON null value becomes an empty quoted string, so getString returns ""
                // instead of the text "null". Example: {"fax":null} becomes {"fax":""}. The
                // letters null inside other text are left as they are.
                responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");
                // Every run of four quote characters becomes two. Example: the text """" turns
                // into the single empty string "".
                responseString = responseString.replace("\"\"\"\"", "\"\"");
                Log.e("Response", responseString);

                JSONObject dataObject;

                try
                {
                    JSONObject jsonObject = new JSONObject(responseString);

                    // getJSONObject and getJSONArray throw JSONException when a key is missing.
                    // The catch then ends parsing, so lists filled before that point keep their
                    // entries and the adapters below are never set.
                    JSONObject businessType = jsonObject.getJSONObject("businesstype");
                    JSONArray businessTypeArray = businessType.getJSONArray("data");
                    for(int i=0; i<businessTypeArray.length(); i++)
                    {
                        dataObject = (JSONObject)businessTypeArray.get(i);
                        businessTypeIdList.add(dataObject.getString("id"));
                        businessTypeNameList.add(dataObject.getString("name"));
                    }

                    JSONObject sparepartsType = jsonObject.getJSONObject("sparepartstype");
                    JSONArray sparepartsTypeArray = sparepartsType.getJSONArray("data");
                    for(int i=0; i<sparepartsTypeArray.length(); i++)
                    {
                        dataObject = (JSONObject)sparepartsTypeArray.get(i);
                        sparepartsTypeIdList.add(dataObject.getString("id"));
                        sparepartsTypeNameList.add(dataObject.getString("name"));
                    }

                    JSONObject vehicleBrand = jsonObject.getJSONObject("vehiclebrand");
                    JSONArray vehicleBrandArray = vehicleBrand.getJSONArray("data");
                    for(int i=0; i<vehicleBrandArray.length(); i++)
                    {
                        dataObject = (JSONObject)vehicleBrandArray.get(i);
                        vehicleBrandIdList.add(dataObject.getString("id"));
                        vehicleBrandNameList.add(dataObject.getString("name"));
                    }

                    JSONObject mainProduct = jsonObject.getJSONObject("mainproduct");
                    JSONArray mainProductArray = mainProduct.getJSONArray("data");
                    for(int i=0; i<mainProductArray.length(); i++)
                    {
                        dataObject = (JSONObject)mainProductArray.get(i);
                        mainProductIdList.add(dataObject.getString("id"));
                        mainProductNameList.add(dataObject.getString("name"));
                    }

                    JSONObject productBrand = jsonObject.getJSONObject("productbrand");
                    JSONArray productBrandArray = productBrand.getJSONArray("data");
                    for(int i=0; i<productBrandArray.length(); i++)
                    {
                        dataObject = (JSONObject)productBrandArray.get(i);
                        productBrandIdList.add(dataObject.getString("id"));
                        productBrandNameList.add(dataObject.getString("name"));
                    }

                    JSONObject country = jsonObject.getJSONObject("country");
                    JSONArray countryArray = country.getJSONArray("countries");
                    for(int i=0; i<countryArray.length(); i++)
                    {
                        dataObject = (JSONObject)countryArray.get(i);
                        countryIdList.add(dataObject.getString("id"));
                        countryNameList.add(dataObject.getString("name"));
                        countryCode2List.add(dataObject.getString("charcode_2"));
                        countryCode3List.add(dataObject.getString("charcode_3"));
                        countryIntCodeList.add(dataObject.getString("intcode"));
                    }

                    JSONObject state = jsonObject.getJSONObject("state");
                    JSONArray stateArray = state.getJSONArray("states");
                    for(int i=0; i<stateArray.length(); i++)
                    {
                        dataObject = (JSONObject)stateArray.get(i);
                        stateIdList.add(dataObject.getString("id"));
                        stateNameList.add(dataObject.getString("name"));
                    }

                    // The first country is filled in as the default, without upper-casing, unlike
                    // a pick from the dialog. The state field stays empty until the user chooses
                    // one.
                    if(countryIdList.size() > 0)
                    {
                        countryIndex = 0;
                        countryEditText.setText(countryNameList.get(countryIndex));
                    }

                    // A tag's position equals its index in businessTypeNameList, and therefore in
                    // businessTypeIdList. registerCompany relies on this to turn selected
                    // positions back into ids. The same pattern holds for the four adapters below.
                    businessTypeTagAdapter = new TagAdapter<String>(businessTypeNameList.toArray(new String[businessTypeNameList.size()]))
                    {
                        @Override
                        public View getView(FlowLayout parent, int position, String s) {
                            // Inflating with attachToRoot false returns the tag view unattached,
                            // and the flow layout then adds it itself.
                            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_flow_item, businessTypeFlowLayout, false);
                            tv.setText(s);
                            return tv;
                        }
                    };
                    businessTypeFlowLayout.setAdapter(businessTypeTagAdapter);

                    sparePartsTypeTagAdapter = new TagAdapter<String>(sparepartsTypeNameList.toArray(new String[sparepartsTypeNameList.size()]))
                    {
                        @Override
                        public View getView(FlowLayout parent, int position, String s) {
                            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_flow_item, sparePartsTypeFlowLayout, false);
                            tv.setText(s);
                            return tv;
                        }
                    };
                    sparePartsTypeFlowLayout.setAdapter(sparePartsTypeTagAdapter);

                    vehicleBrandTagAdapter = new TagAdapter<String>(vehicleBrandNameList.toArray(new String[vehicleBrandNameList.size()]))
                    {
                        @Override
                        public View getView(FlowLayout parent, int position, String s) {
                            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_flow_item, vehicleBrandFlowLayout, false);
                            tv.setText(s);
                            return tv;
                        }
                    };
                    vehicleBrandFlowLayout.setAdapter(vehicleBrandTagAdapter);

                    mainProductTagAdapter = new TagAdapter<String>(mainProductNameList.toArray(new String[mainProductNameList.size()]))
                    {
                        @Override
                        public View getView(FlowLayout parent, int position, String s) {
                            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_flow_item, mainProductFlowLayout, false);
                            tv.setText(s);
                            return tv;
                        }
                    };
                    mainProductFlowLayout.setAdapter(mainProductTagAdapter);

                    productBrandTagAdapter = new TagAdapter<String>(productBrandNameList.toArray(new String[productBrandNameList.size()]))
                    {
                        @Override
                        public View getView(FlowLayout parent, int position, String s) {
                            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tag_flow_item, productBrandFlowLayout, false);
                            tv.setText(s);
                            return tv;
                        }
                    };
                    productBrandFlowLayout.setAdapter(productBrandTagAdapter);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // On failure only a snackbar is shown. The lists stay empty, and no adapters are
                // set for the flow layouts.
                delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
            }
        });
    }

    /**
     * Fetches the areas of the current country and state. The progress dialog is shown here
     * because onStart is empty, and onFinish dismisses it.
     */
    private void retrieveArea()
    {
        delegate.showProgressDialog(this, "", getResources().getString(R.string.progress_loading));

        AsynRestClient.retrieveArea(countryIdList.get(countryIndex), stateIdList.get(stateIndex), new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {
                delegate.dismissProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = new String(responseBody);
                responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");
                responseString = responseString.replace("\"\"\"\"", "\"\"");
                Log.e("Response", responseString);

                JSONObject dataObject;

                // Clearing on success replaces the previous state's areas. A failed request leaves
                // the old area list in place.
                areaIdList.clear();
                areaNameList.clear();

                try
                {
                    JSONObject jsonObject = new JSONObject(responseString);
                    JSONArray areaArray = jsonObject.getJSONArray("areas");
                    for(int i=0; i<areaArray.length(); i++)
                    {
                        dataObject = (JSONObject)areaArray.get(i);
                        areaIdList.add(dataObject.getString("id"));
                        areaNameList.add(dataObject.getString("name"));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
            }
        });
    }

    /**
     * Uploads the resized logo to the "companylogo/" folder. On success it stores the returned
     * "name" and goes on to registerCompany. On failure it shows an alert and registration does
     * not start.
     */
    public void uploadFile()
    {
        AsynRestClient.uploadFile(resizedImagePath, "companylogo/", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String responseString = new String(response);

                Log.e("Response", responseString);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // If "name" is missing, the JSONException is only logged. uploadedPhotoName
                    // keeps its earlier value and registration still runs.
                    uploadedPhotoName = jsonObject.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                delegate.dismissProgressDialog();
                registerCompany();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error)
            {
                delegate.dismissProgressDialog();

                AppDelegate.alertDialogOkButton(CompanyRegistrationActivity.this, getResources().getString(R.string.error_capital), getResources().getString(R.string.error_upload_image_file));
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Fraction sent times 100, rounded. Example: 512 of 2048 bytes gives 0.25 × 100 =
                // 25, so setProgress(25, 100).
                int progress = (int) Math.round(((((double) bytesWritten / (double) totalSize)) * 100));
                delegate.setProgress(progress, 100);
            }

        });
    }

    /**
     * Turns each tag group's selected positions into JSON array text of quoted ids, then sends
     * those arrays, every field's text and the chosen area, state and country ids in a single
     * call.
     */
    private void registerCompany()
    {
        Set<Integer> businessTypeSelected = businessTypeFlowLayout.getSelectedList();
        // The opening bracket alone has length 1, so a comma goes in only after the first id has
        // been added. Example: positions {0, 2} with ids ["5","7","9"] give ["5","9"], and no
        // selection gives []. The order follows the selected set's iteration order.
        String businessTypeString = "[";
        for(Integer selected:businessTypeSelected)
        {
            if(businessTypeString.length() > 2)
                businessTypeString += ",";
            businessTypeString += "\""+businessTypeIdList.get(selected)+"\"";
        }
        businessTypeString += "]";
        Log.e("businessTypeString",businessTypeString);

        Set<Integer> sparePartsTypeSelected = sparePartsTypeFlowLayout.getSelectedList();
        String sparePartsTypeString = "[";
        for(Integer selected:sparePartsTypeSelected)
        {
            if(sparePartsTypeString.length() > 2)
                sparePartsTypeString += ",";
            sparePartsTypeString += "\""+sparepartsTypeIdList.get(selected)+"\"";
        }
        sparePartsTypeString += "]";
        Log.e("sparePartsTypeString",sparePartsTypeString);

        Set<Integer> vehicleBrandSelected = vehicleBrandFlowLayout.getSelectedList();
        String vehicleBrandString = "[";
        for(Integer selected:vehicleBrandSelected)
        {
            if(vehicleBrandString.length() > 2)
                vehicleBrandString += ",";
            vehicleBrandString += "\""+vehicleBrandIdList.get(selected)+"\"";
        }
        vehicleBrandString += "]";
        Log.e("vehicleBrandString",vehicleBrandString);

        Set<Integer> mainProductSelected = mainProductFlowLayout.getSelectedList();
        String mainProductString = "[";
        for(Integer selected:mainProductSelected)
        {
            if(mainProductString.length() > 2)
                mainProductString += ",";
            mainProductString += "\""+mainProductIdList.get(selected)+"\"";
        }
        mainProductString += "]";
        Log.e("mainProductString",mainProductString);

        Set<Integer> productBrandSelected = productBrandFlowLayout.getSelectedList();
        String productBrandString = "[";
        for(Integer selected:productBrandSelected)
        {
            if(productBrandString.length() > 2)
                productBrandString += ",";
            productBrandString += "\""+productBrandIdList.get(selected)+"\"";
        }
        productBrandString += "]";
        Log.e("productBrandString",productBrandString);

        // Each list.get throws IndexOutOfBoundsException when its index is past the end, so the
        // area, state and country lists must be loaded and their indexes set before this call.
        AsynRestClient.registerCompany(uploadedPhotoName,
                companyNameEditText.getText().toString(),
                companyRegNoEditText.getText().toString(),
                addressEditText.getText().toString(),
                areaIdList.get(areaIndex),
                stateIdList.get(stateIndex),
                countryIdList.get(countryIndex),
                postcodeEditText.getText().toString(),
                mainContactNameEditText.getText().toString(),
                telephoneEditText.getText().toString(),
                faxEditText.getText().toString(),
                emailEditText.getText().toString(),
                websiteEditText.getText().toString(),
                salesContactHandphone1EditText.getText().toString(),
                salesContactName1EditText.getText().toString(),
                salesContactHandphone2EditText.getText().toString(),
                salesContactName2EditText.getText().toString(),
                salesContactHandphone3EditText.getText().toString(),
                salesContactName3EditText.getText().toString(),
                businessTypeString,
                sparePartsTypeString,
                vehicleBrandString,
                mainProductString,
                productBrandString,
                personInChargeNameEditText.getText().toString(),
                personInChargeHandphoneEditText.getText().toString(),
                introducedByEditText.getText().toString(),
                introducerCompanyEditText.getText().toString(),
                introducerHandphoneEditText.getText().toString(),
                Utility.getDeviceId(this),
                Utility.getDeviceInfo(),
                businessTypeOtherEditText.getText().toString(),
                sparePartsOtherEditText.getText().toString(),
                vehicleBrandOtherEditText.getText().toString(),
                mainProductOtherEditText.getText().toString(),
                productBrandOtherEditText.getText().toString(),
                descriptionEditText.getText().toString(),
                new AsyncHttpResponseHandler() {

            // The progress dialog spans the registration request from onStart to onFinish.
            @Override
            public void onStart() {
                delegate.showProgressDialog(CompanyRegistrationActivity.this, "", getResources().getString(R.string.progress_loading));
            }

            @Override
            public void onFinish() {
                delegate.dismissProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = new String(responseBody);
                responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");
                responseString = responseString.replace("\"\"\"\"", "\"\"");
                Log.e("Response", responseString);

                // The introducer fields are saved on any successful HTTP response, including one
                // whose status is "0", so the next form opens with the same introducer.
                SharedPreferences shared = getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                editor.putString(getResources().getString(R.string.param_intro_by), introducedByEditText.getText().toString());
                editor.putString(getResources().getString(R.string.param_intro_company), introducerCompanyEditText.getText().toString());
                editor.putString(getResources().getString(R.string.param_intro_hp), introducerHandphoneEditText.getText().toString());
                editor.commit();

                try {
                    JSONObject jsonObject = new JSONObject(responseString);

                    // org.json getString also returns a number as text, so a status of 0 or "0"
                    // both mean failure. The "errors" value is shown as raw text.
                    String status = jsonObject.getString("status");
                    if(status.equals("0"))
                    {
                        String errors = jsonObject.getString("errors");
                        delegate.showSnackBar(errors, contentMain);
                    }
                    else
                    {
                        // The success message stays on screen until OK is tapped, and OK leaves
                        // the form through onBackPressed.
                        Snackbar snackbar = Snackbar
                                .make(contentMain, getResources().getString(R.string.success_register_company), Snackbar.LENGTH_INDEFINITE);

                        // Let the message span multiple lines
                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        // Raises the snackbar's line limit to 50 so that a long success message is
                        // shown in full.
                        textView.setMaxLines(50);
                        snackbar.setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onBackPressed();
                            }
                        });
                        snackbar.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
            }
        });
    }

    /**
     * Reloads the states of the current country when the device is online. With updateState true
     * the first state is chosen and shown; the shown caller passes false, so the state list
     * changes while the state field stays empty.
     */
    private void retrieveState(final boolean updateState)
    {
        if (Utility.isNetworkConnected(this)) {

            AsynRestClient.retrieveState(countryIdList.get(countryIndex), new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    delegate.showProgressDialog(CompanyRegistrationActivity.this, "", getResources().getString(R.string.progress_loading));
                }

                @Override
                public void onFinish() {
                    delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseString = new String(responseBody);
                    responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");
                    responseString = responseString.replace("\"\"\"\"", "\"\"");
                    Log.e("Response", responseString);

                    JSONObject dataObject;
                    // Clearing on success replaces the previous country's states, so stateIndex 0,
                    // set by the caller, points into the new list.
                    stateIdList.clear();
                    stateNameList.clear();

                    try {
                        JSONObject jsonObject = new JSONObject(responseString);

                        JSONArray stateArray = jsonObject.getJSONArray("states");
                        for(int i=0; i<stateArray.length(); i++)
                        {
                            dataObject = (JSONObject)stateArray.get(i);
                            stateIdList.add(dataObject.getString("id"));
                            stateNameList.add(dataObject.getString("name"));
                        }

                        if(updateState)
                        {
                            stateIndex = 0;
                            stateEditText.setText(stateNameList.get(stateIndex).toUpperCase());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        }
        else
        {
            // With no connection nothing is requested, and the old state list remains while the
            // state field stays cleared.
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }
}
