/*
 * Gathers a parts request (vehicle brand, model, request text, phone, email, country, state and
 * area) with optional photos and sends it to the server. onCreate starts retrieveParam, which
 * fills the lookup lists and then calls retrieveState; retrieveState can call retrieveArea to
 * restore a saved state and area. Picks in the selection dialog set index fields that point into
 * parallel id and name lists. Photos from the gallery or camera reach setPhoto through
 * onActivityResult and are browsed with photoIndex. On submit, uploadFile sends the photos one at
 * a time, each success starting the next, and the last upload calls createRequest, which saves the
 * chosen state and area ids for the next visit.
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
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

import my.com.calrotia.android.R;
import my.com.calrotia.android.adapter.AlertSingleSelectionAdapter;
import my.com.calrotia.android.adapter.AutoCompleteTextViewAdapter;
import my.com.calrotia.android.data.AppDelegate;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.data.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state sits in fields that are shared by the view listeners and the HTTP callbacks. The
 * callbacks change the lists in place, and the views and adapters read those same list objects.
 */
public class NewRequestPartsActivity extends AppCompatActivity {

    public ImageButton navigationBarLeftButton;
    public ImageButton navigationBarRightButton;
    public Dialog dialogPopUp;

    public TextView navigationBarTitle;
    /**
     * Selection mode for the shared dialog: 0 country, 1 state, 2 area, 3 vehicle brand. Each
     * click listener sets it before opening alertSingleSelection. The dialog reads it for its
     * title and again when an item is clicked, to pick which index and field to update.
     */
    public int chooseType = 0;

    private LinearLayout contentMain;
    private AppDelegate delegate;

    /**
     * photoPathList and photoNameList are parallel: one index gives a resized file path and that
     * file's name. setPhoto appends to both and removePhoto removes from both, so they keep the
     * same size.
     */
    public ArrayList<String> photoPathList = new ArrayList<String>();
    public ArrayList<String> photoNameList = new ArrayList<String>();
    /**
     * File names returned by the upload endpoint, in upload order. Submit clears this list and
     * uploadFile refills it; createRequest sends it to the server.
     */
    public ArrayList<String> photoResponseNameList = new ArrayList<String>();
    /**
     * Position of the photo on screen, or -1 when there are no photos. refreshPhoto clamps it into
     * range after every change.
     */
    public int photoIndex = -1;

    private TextView counter;
    private LinearLayout photoRegion;
    private ImageButton deleteButton;
    private ImageButton leftPhotoButton;
    private ImageButton rightPhotoButton;
    private ImageView photoImageView;

    /**
     * Name and size of the photo most recently added by setPhoto.
     */
    private String imageName = "";
    private long imageSize = 0;
    /**
     * Position in photoPathList of the upload in progress. Submit sets it to -1 because uploadFile
     * increments it before use.
     */
    private int uploadIndex = 0;
    /**
     * Each lookup has a selected index and parallel id and name lists, so one index gives one
     * entry's id and its name. The ids are sent to the server and the names are shown in the
     * fields.
     */
    public int stateIndex = 0;
    public ArrayList<String> stateIdList = new ArrayList();
    public ArrayList<String> stateNameList = new ArrayList();
    public int areaIndex = 0;
    public ArrayList<String> areaIdList = new ArrayList();
    public ArrayList<String> areaNameList = new ArrayList();
    public int countryIndex = 0;
    public ArrayList<String> countryIdList = new ArrayList();
    public ArrayList<String> countryNameList = new ArrayList();
    /**
     * Country has three more parallel lists, for the two-letter code, the three-letter code and
     * the international code. retrieveParam fills them together with the id and name.
     */
    public ArrayList<String> countryCode2List = new ArrayList();
    public ArrayList<String> countryCode3List = new ArrayList();
    public ArrayList<String> countryIntCodeList = new ArrayList();
    public int productBrandIndex = 0;
    public ArrayList<String> productBrandIdList = new ArrayList<String>();
    public ArrayList<String> productBrandNameList = new ArrayList<String>();
    public int mainProductIndex = 0;
    public ArrayList<String> mainProductIdList = new ArrayList<String>();
    public ArrayList<String> mainProductNameList = new ArrayList<String>();
    public int vehicleBrandIndex = 0;
    public ArrayList<String> vehicleBrandIdList = new ArrayList<String>();
    public ArrayList<String> vehicleBrandNameList = new ArrayList<String>();
    public int sparepartsTypeIndex = 0;
    public ArrayList<String> sparepartsTypeIdList = new ArrayList<String>();
    public ArrayList<String> sparepartsTypeNameList = new ArrayList<String>();
    public int businessTypeIndex = 0;
    public ArrayList<String> businessTypeIdList = new ArrayList<String>();
    public ArrayList<String> businessTypeNameList = new ArrayList<String>();

    public EditText partsRequestEditText;
    public EditText stateEditText;
    public EditText cityEditText;
    public AutoCompleteTextView vehicleBrandEditText;
    public EditText modelEditText;
    public EditText telephoneEditText;
    public EditText emailEditText;
    public Button submitButton;

    public ImageView vehicleBrandDropdown;

    /**
     * Built over vehicleBrandNameList itself, so retrieveParam fills that list and then calls
     * notifyDataSetChanged to refresh the suggestions.
     */
    public AutoCompleteTextViewAdapter autoCompleteTextViewAdapter;
    public TextView countryTextView;

    /**
     * Path of the image to add. triggerCamera sets it to the camera's output file before the
     * launch, because the camera result is handled later in onActivityResult. The gallery branch
     * overwrites it with the queried path.
     */
    private String imagePath = "";
    /**
     * Request codes that let onActivityResult tell the gallery pick from the camera capture.
     */
    private int LIBRARY_IMAGE_RESULT_CODE = 1;
    private int CAMERA_IMAGE_RESULT_CODE = 2;

    public LinearLayout countryLayout;
    public final int REQUEST_CODE_CALL_PHONE_PERMISSIONS = 3;

    /**
     * Request code for the camera permission, matched in onRequestPermissionsResult.
     */
    public final int PERMISSIONS_REQUEST_CAMERA = 1028;


    /**
     * Binds the views and their listeners, prefills contact fields from shared preferences, seeds
     * the lists, and then starts the async lookup fetch. The seeding has to happen before
     * retrieveParam, because its callback clears and rebuilds the country lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object serves as the delegate for progress dialogs, snackbars and the
        // connectivity check.
        delegate = (AppDelegate) getApplication();

        setContentView(R.layout.activity_new_request_parts);

        contentMain = (LinearLayout) findViewById(R.id.content_main);

        navigationBarLeftButton = (ImageButton) findViewById(R.id.navigation_bar_left_button);
        navigationBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        navigationBarLeftButton.setImageResource(R.drawable.back_icon_selector);
        navigationBarTitle = (TextView) findViewById(R.id.navigation_bar_title);
        navigationBarTitle.setText("New Request");
        navigationBarRightButton = (ImageButton) findViewById(R.id.navigation_bar_right_button);
        // The right navigation button adds a photo, through the gallery or camera chooser.
        navigationBarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertImagePickerSource();
            }
        });
        photoRegion = (LinearLayout) findViewById(R.id.photo_region);
        // Hidden until the first photo arrives; refreshPhoto shows or hides it from the size of
        // photoPathList.
        photoRegion.setVisibility(View.GONE);
        photoImageView = (ImageView) findViewById(R.id.photo_imageview);
        deleteButton = (ImageButton) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePhoto();
            }
        });
        leftPhotoButton = (ImageButton) findViewById(R.id.left_photo_button);
        leftPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftPhoto();
            }
        });
        rightPhotoButton = (ImageButton) findViewById(R.id.right_photo_button);
        rightPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightPhoto();
            }
        });
        counter = (TextView) findViewById(R.id.counter);

        countryTextView = (TextView) findViewById(R.id.country_textview);

        countryLayout = (LinearLayout) findViewById(R.id.country_layout);
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The country, state, city and brand-dropdown listeners differ only in the
                // chooseType they set before opening the same dialog.
                chooseType = 0;
                alertSingleSelection();
            }
        });
        stateEditText = (EditText) findViewById(R.id.state_edittext);
        stateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 1;
                alertSingleSelection();
            }
        });
        cityEditText = (EditText) findViewById(R.id.city_edittext);
        cityEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 2;
                alertSingleSelection();
            }
        });
        vehicleBrandEditText = (AutoCompleteTextView) findViewById(R.id.vehicle_brand_edittext);

        vehicleBrandDropdown = (ImageView) findViewById(R.id.vehicle_brand_dropdown);
        vehicleBrandDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 3;
                alertSingleSelection();
            }
        });

        // Typed brand text is forced to upper case as it is entered.
        vehicleBrandEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        autoCompleteTextViewAdapter = new AutoCompleteTextViewAdapter(this, android.R.layout.simple_list_item_1, vehicleBrandNameList);
        vehicleBrandEditText.setAdapter(autoCompleteTextViewAdapter);
        vehicleBrandEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index,
                                    long arg3) {
                try {
                    chooseType = 3;
                    // The clicked position indexes the adapter's filterItems, not
                    // vehicleBrandNameList, so the loop maps the chosen text back to its position
                    // in the full list. With duplicate names the last match wins. If the text
                    // matches no name, vehicleBrandIndex keeps its old value. createRequest sends
                    // the field text, not an id.
                    String result = autoCompleteTextViewAdapter.filterItems.get(index);
                    for (int i = 0; i < vehicleBrandNameList.size(); i++) {
                        if (vehicleBrandNameList.get(i).equals(result)) {
                            vehicleBrandIndex = i;
                        }
                    }
                    vehicleBrandEditText.setText(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        modelEditText = (EditText) findViewById(R.id.model_edittext);
        partsRequestEditText = (EditText) findViewById(R.id.parts_request_edittext);
        // Phone and email are prefilled from stored values; a missing key gives an empty field.
        SharedPreferences sharedPreferences = getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);

        telephoneEditText = (EditText) findViewById(R.id.telephone_edittext);
        telephoneEditText.setText(sharedPreferences.getString(getResources().getString(R.string.param_phone), ""));
        emailEditText = (EditText) findViewById(R.id.email_edittext);
        emailEditText.setText(sharedPreferences.getString(getResources().getString(R.string.param_email), ""));

        submitButton = (Button) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every check runs even after one fails, so all blank fields show their errors at
                // once. setError(null) clears an error left from an earlier attempt.
                boolean isError = false;

                if (vehicleBrandEditText.getText().toString().equals("")) {
                    vehicleBrandEditText.setError("Vehicle Brand cannot be blank");
                    isError = true;
                } else {
                    vehicleBrandEditText.setError(null);
                }
                if (modelEditText.getText().toString().equals("")) {
                    modelEditText.setError("Model cannot be blank");
                    isError = true;
                } else {
                    modelEditText.setError(null);
                }
                if (partsRequestEditText.getText().toString().equals("")) {
                    partsRequestEditText.setError("Parts request cannot be blank");
                    isError = true;
                } else {
                    partsRequestEditText.setError(null);
                }
                if (telephoneEditText.getText().toString().equals("")) {
                    telephoneEditText.setError("Telephone cannot be blank");
                    isError = true;
                } else {
                    telephoneEditText.setError(null);
                }
                // State and city are filled from the selection dialog or restored from saved ids,
                // so a non-empty field means a state or area was chosen.
                if (stateEditText.getText().toString().equals("")) {
                    stateEditText.setError("You need to select a state");
                    isError = true;
                } else {
                    stateEditText.setError(null);
                }

                if (cityEditText.getText().toString().equals("")) {
                    cityEditText.setError("You need to select an area");
                    isError = true;
                } else {
                    cityEditText.setError(null);
                }

                if (!isError) {
                    // Without a connection nothing is sent and only a snackbar is shown.
                    if (Utility.isNetworkConnected(NewRequestPartsActivity.this)) {
                        // Cleared so that a resubmit does not carry names from an earlier attempt.
                        // For example, after a failed second upload, submitting again starts from
                        // the first photo with an empty list.
                        photoResponseNameList.clear();
                        if (photoPathList.size() > 0) {
                            // uploadFile increments before it reads the list, so -1 makes the
                            // first upload use index 0. With no photos, createRequest runs at once
                            // with an empty name array.
                            uploadIndex = -1;
                            uploadFile();
                        } else {
                            createRequest();
                        }
                    } else {
                        delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
                    }
                }
            }
        });

        // Each country list gets one empty entry, so countryIndex 0 is a valid index before
        // retrieveParam replaces them. The state and area lists start empty.
        vehicleBrandIdList.clear();
        vehicleBrandNameList.clear();
        countryIdList.clear();
        countryNameList.clear();
        countryCode2List.clear();
        countryCode3List.clear();
        countryIntCodeList.clear();
        countryIdList.add("");
        countryNameList.add("");
        countryCode2List.add("");
        countryCode3List.add("");
        countryIntCodeList.add("");
        stateIdList.clear();
        stateNameList.clear();
        areaIdList.clear();
        areaNameList.clear();

        // Asynchronous: the lookup lists stay as seeded until its success callback runs.
        retrieveParam();
        delegate.isConnected(contentMain, this);
    }

    /**
     * Writes the selected entries, upper-cased, into the three fields. The country text is taken
     * from countryIdList, not the name list. countryIndex, stateIndex and areaIndex must all be
     * valid; an empty state list or an areaIndex of -1 throws IndexOutOfBoundsException.
     */
    public void setAllSelection() {
        countryTextView.setText(countryIdList.get(countryIndex).toUpperCase());

        stateEditText.setText(stateNameList.get(stateIndex).toUpperCase());

        cityEditText.setText(areaNameList.get(areaIndex).toUpperCase());
    }

    /**
     * AppDelegate.maxImageSize is passed as both size bounds. A null path, such as a gallery query
     * that found nothing, or any failure ends in the generic error snackbar. Because the lists are
     * appended only after resizing, a failure leaves them unchanged.
     */
    public void setPhoto(String photoPath) {
        try {
            photoPath = Utility.getResizedImagePathFromOriginalPath(NewRequestPartsActivity.this, photoPath, AppDelegate.maxImageSize, AppDelegate.maxImageSize);
            imageName = photoPath.substring(photoPath.lastIndexOf("/") + 1);
            imageSize = Utility.getFileSize(photoPath);
            photoPathList.add(photoPath);
            photoNameList.add(imageName);
            // The first photo moves the index from -1 to 0. For later photos the index steps up by
            // one from the photo on screen, and refreshPhoto then draws that position.
            photoIndex++;
            refreshPhoto();
        } catch (Exception e) {
            delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
        }
    }

    /**
     * Removes the photo on screen from both parallel lists and then chooses which photo to show.
     * The delete button sits in the photo region, which is visible only while photos exist, so
     * photoIndex is valid here.
     */
    public void removePhoto() {
        photoPathList.remove(photoIndex);
        photoNameList.remove(photoIndex);

        // Compared against the new size. Three photos with index 1 removed: size 2, so 1 equals 1
        // and the index drops to 0. Three photos with index 2 removed: 2 is not 1, and
        // refreshPhoto later clamps 2 to 1.
        if (photoIndex == photoPathList.size() - 1) {
            photoIndex--;
        }

        // With one photo left, it is always the one shown. When none remain, refreshPhoto sets -1
        // and hides the region.
        if (photoPathList.size() == 1) {
            photoIndex = 0;
        }

        // Blanked first because refreshPhoto loads an image only when a photo remains, so the
        // removed one would otherwise stay on screen.
        photoImageView.setImageResource(android.R.color.transparent);

        refreshPhoto();
    }

    public void leftPhoto() {
        // Steps only within bounds. At either end the index stays the same and the refresh only
        // redraws.
        if (photoIndex - 1 >= 0) {
            photoIndex -= 1;
        }
        refreshPhoto();
    }

    public void rightPhoto() {
        if (photoIndex + 1 <= photoPathList.size() - 1) {
            photoIndex += 1;
        }
        refreshPhoto();
    }

    /**
     * Single place that brings the arrows, photo region, image and counter in line with
     * photoPathList and photoIndex. Every photo change ends here. The clamp runs before the empty
     * check, so an empty list still ends with -1.
     */
    public void refreshPhoto() {
        if (photoIndex > photoPathList.size() - 1) {
            photoIndex = photoPathList.size() - 1;
        }

        if (photoPathList.size() == 0) {
            photoIndex = -1;
        }
        // At index 0 the left arrow is hidden. At -1 it is set visible, but the whole region is
        // hidden then.
        if (photoIndex == 0) {
            leftPhotoButton.setVisibility(View.GONE);
        } else {
            leftPhotoButton.setVisibility(View.VISIBLE);
        }
        // Example with three photos: index 1 is below 2, so the right arrow shows; index 2 hides
        // it.
        if (photoIndex < photoPathList.size() - 1) {
            rightPhotoButton.setVisibility(View.VISIBLE);
        } else {
            rightPhotoButton.setVisibility(View.GONE);
        }
        if (photoPathList.size() > 0) {
            photoRegion.setVisibility(View.VISIBLE);
        } else {
            photoRegion.setVisibility(View.GONE);
        }
        if (photoPathList.size() > 0 && photoIndex >= 0) {
            Glide.with(NewRequestPartsActivity.this)
                    .load(new File(photoPathList.get(photoIndex)))
                    .into(photoImageView);
        }
        // The counter is 1-based. It is shown only when there is more than one photo.
        if (photoPathList.size() > 1) {
            counter.setText((photoIndex + 1) + "/" + (photoPathList.size()));
            counter.setVisibility(View.VISIBLE);
        } else {
            counter.setVisibility(View.GONE);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new dialog on each call and stores it in dialogPopUp so that the item and close
     * listeners can dismiss it.
     */
    public void alertSingleSelection() {
        dialogPopUp = new Dialog(NewRequestPartsActivity.this);
        dialogPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPopUp.setContentView(R.layout.alert_single_selection_list);
        dialogPopUp.setCanceledOnTouchOutside(true);

        // The window fills the screen with a transparent background, so only the layout's own
        // views are seen.
        Window window = dialogPopUp.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        TextView titleTextView = (TextView) dialogPopUp.findViewById(R.id.title_textview);
        if (chooseType == 0) {
            titleTextView.setText("Select Country");
        } else if (chooseType == 1) {
            titleTextView.setText("Select State");
        } else if (chooseType == 2) {
            titleTextView.setText("Select Area");
        } else if (chooseType == 3) {
            titleTextView.setText("Select Vehicle Brand");
        }

        ListView listView = (ListView) dialogPopUp.findViewById(R.id.list_view);
        AlertSingleSelectionAdapter alertSingleSelectionAdapter = new AlertSingleSelectionAdapter(NewRequestPartsActivity.this, 2);
        // The clicked position is used directly as an index into the list chosen by chooseType, so
        // the adapter's rows must line up with those lists.
        listView.setAdapter(alertSingleSelectionAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                if (chooseType == 0) {
                    countryIndex = index;
                    countryTextView.setText(countryNameList.get(index));

                    // The state and area of the old country are dropped: the state and city fields
                    // are emptied and the areas cleared, as retrieveArea does, until a state of the
                    // new country is picked. Only the state list is refetched.
                    stateIndex = 0;
                    stateEditText.setText("");
                    areaIdList.clear();
                    areaNameList.clear();
                    areaIndex = -1;
                    cityEditText.setText("");
                    retrieveState(false, false);
                } else if (chooseType == 1) {
                    // Choosing a state fetches that state's areas. retrieveArea empties the city
                    // and then restores the saved area if it is present.
                    stateIndex = index;
                    stateEditText.setText(stateNameList.get(index));

                    retrieveArea();
                } else if (chooseType == 2) {
                    areaIndex = index;
                    cityEditText.setText(areaNameList.get(index));
                } else if (chooseType == 3) {
                    // Sets the index and the text directly; the field's own autocomplete maps text
                    // to index in its item listener.
                    vehicleBrandIndex = index;
                    vehicleBrandEditText.setText(vehicleBrandNameList.get(index));
                }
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
     * One request returns every lookup section. A missing key throws JSONException, which skips
     * all later sections, including the country selection and the state fetch. The progress dialog
     * is shown on start and dismissed on finish, whatever the outcome.
     */
    private void retrieveParam() {
        AsynRestClient.retrieveParam(new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                delegate.showProgressDialog(NewRequestPartsActivity.this, "", getResources().getString(R.string.progress_loading));
            }

            @Override
            public void onFinish() {
                delegate.dismissProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = new String(response);
                Log.e("Response", responseString);
                JSONObject json;
                try {

                    json = new JSONObject(responseString);
                    // These lists are appended without clearing. They start empty in each new
                    // activity, and retrieveParam runs once, from onCreate.
                    JSONObject businessTypeObject = json.getJSONObject("businesstype");
                    JSONArray businessTypeArray = businessTypeObject.getJSONArray("data");
                    for (int i = 0; i < businessTypeArray.length(); i++) {
                        JSONObject data = (JSONObject) businessTypeArray.get(i);
                        businessTypeIdList.add(data.getString("id"));
                        businessTypeNameList.add(data.getString("name"));
                    }

                    JSONObject sparepartsTypeObject = json.getJSONObject("sparepartstype");
                    JSONArray sparepartsTypeArray = sparepartsTypeObject.getJSONArray("data");
                    for (int i = 0; i < sparepartsTypeArray.length(); i++) {
                        JSONObject data = (JSONObject) sparepartsTypeArray.get(i);
                        sparepartsTypeIdList.add(data.getString("id"));
                        sparepartsTypeNameList.add(data.getString("name"));
                    }

                    JSONObject vehicleBrandObject = json.getJSONObject("vehiclebrand");
                    JSONArray brandArray = vehicleBrandObject.getJSONArray("data");
                    for (int i = 0; i < brandArray.length(); i++) {
                        JSONObject data = (JSONObject) brandArray.get(i);
                        vehicleBrandIdList.add(data.getString("id"));
                        vehicleBrandNameList.add(data.getString("name"));
                    }

                    JSONObject mainProductObject = json.getJSONObject("mainproduct");
                    JSONArray productArray = mainProductObject.getJSONArray("data");
                    for (int i = 0; i < productArray.length(); i++) {
                        JSONObject data = (JSONObject) productArray.get(i);
                        mainProductIdList.add(data.getString("id"));
                        mainProductNameList.add(data.getString("name"));
                    }

                    JSONObject productBrandObject = json.getJSONObject("productbrand");
                    JSONArray productBrandArray = productBrandObject.getJSONArray("data");
                    for (int i = 0; i < productBrandArray.length(); i++) {
                        JSONObject data = (JSONObject) productBrandArray.get(i);
                        productBrandIdList.add(data.getString("id"));
                        productBrandNameList.add(data.getString("name"));
                    }

                    // Removes the empty placeholder entries seeded in onCreate.
                    countryIdList.clear();
                    countryNameList.clear();
                    countryCode2List.clear();
                    countryCode3List.clear();
                    countryIntCodeList.clear();
                    JSONObject countryObject = json.getJSONObject("country");
                    JSONArray countryArray = countryObject.getJSONArray("countries");
                    for (int i = 0; i < countryArray.length(); i++) {
                        JSONObject data = (JSONObject) countryArray.get(i);
                        countryIdList.add(data.getString("id"));
                        countryNameList.add(data.getString("name"));
                        countryCode2List.add(data.getString("charcode_2"));
                        countryCode3List.add(data.getString("charcode_3"));
                        countryIntCodeList.add(data.getString("intcode"));
                    }

                    // The states are appended here, but retrieveState soon replaces them with the
                    // states of the selected country.
                    JSONObject stateObject = json.getJSONObject("state");
                    JSONArray stateArray = stateObject.getJSONArray("states");
                    for (int i = 0; i < stateArray.length(); i++) {
                        JSONObject data = (JSONObject) stateArray.get(i);
                        stateIdList.add(data.getString("id"));
                        stateNameList.add(data.getString("name"));
                    }

                    // The adapter wraps vehicleBrandNameList, which was just filled in place.
                    autoCompleteTextViewAdapter.notifyDataSetChanged();

                    // Selects the first country and fetches its states without choosing one,
                    // restoring the saved state if its id is in the new list.
                    if (countryIdList.size() > 0) {
                        countryIndex = 0;
                        countryTextView.setText(countryNameList.get(countryIndex));
                        retrieveState(false, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
            }
        });
    }

    private void retrieveArea() {
        // Uses the ids at the current country and state indexes, so stateIdList must hold the
        // selected state.
        AsynRestClient.retrieveArea(countryIdList.get(countryIndex), stateIdList.get(stateIndex), new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                delegate.showProgressDialog(NewRequestPartsActivity.this, "", getResources().getString(R.string.progress_loading));
            }

            @Override
            public void onFinish() {
                delegate.dismissProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = new String(response);
                // Turns a JSON null value into "" so getString returns an empty string. The
                // letters null inside other text are left as they are.
                responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");
                Log.e("Response", responseString);

                // Cleared before parsing so that areas of an earlier state never mix in. If
                // parsing fails, the lists stay empty, while areaIndex and the city text keep
                // their old values.
                areaIdList.clear();
                areaNameList.clear();
                JSONObject json = null;
                try {
                    json = new JSONObject(responseString);
                    JSONArray areaArray = json.getJSONArray("areas");
                    for (int i = 0; i < areaArray.length(); i++) {
                        JSONObject data = (JSONObject) areaArray.get(i);
                        areaIdList.add(data.getString("id"));
                        areaNameList.add(data.getString("name"));
                    }

                    // -1 means no area is chosen. The city field is emptied so that submit fails
                    // validation until an area is picked or restored.
                    areaIndex = -1;
                    cityEditText.setText("");
                    SharedPreferences sharedPreferences = getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
                    // Restores the area id saved by the last successful createRequest, but only
                    // when that id is among the fetched areas.
                    int areaIndexValue = areaIdList.indexOf(sharedPreferences.getString(getResources().getString(R.string.param_area_id), ""));
                    if (areaIndexValue != -1) {
                        areaIndex = areaIndexValue;
                        cityEditText.setText(areaNameList.get(areaIndex));
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
            }
        });
    }

    /**
     * Uploads one photo and chains to the next from its success callback, so uploads run strictly
     * one after another. No progress dialog is opened here; onProgress reports the percentage
     * through the delegate.
     */
    public void uploadFile() {
        uploadIndex++;
        AsynRestClient.uploadFile(photoPathList.get(uploadIndex), "request/", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = new String(response);
                Log.e("Response", responseString);

                JSONObject json = null;
                try {
                    json = new JSONObject(responseString);
                    // If the response cannot be parsed, no name is added and the chain still
                    // continues, so createRequest can get fewer names than photos.
                    photoResponseNameList.add(json.getString("name"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                delegate.dismissProgressDialog();

                // Example with two photos: submit sets -1, and the first call uploads index 0. On
                // success, 0 is not at least 1, so the next call uploads index 1. On that success,
                // 1 is at least 1, so createRequest runs.
                if (uploadIndex >= photoNameList.size() - 1) {
                    createRequest();
                } else {
                    uploadFile();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A failure ends the chain without calling createRequest. Submitting again clears
                // the names and restarts from photo 0.
                delegate.dismissProgressDialog();
                AppDelegate.alertDialogOkButton(
                        NewRequestPartsActivity.this,
                        getResources().getString(R.string.error_capital),
                        getResources().getString(R.string.error_upload_image_file)
                );
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Converts bytes sent into a whole percent.
                int progress = Math.round((float) bytesWritten / totalSize * 100);
                // For example, 512 of 2048 bytes gives 0.25 × 100 = 25. With a totalSize of zero,
                // 0/0 is NaN and rounds to 0, while a positive count over zero is infinite and
                // rounds to Integer.MAX_VALUE.
                delegate.setProgress(progress, 100);
            }
        });
    }

    /**
     * Builds a JSON array text by hand. The comma check works because after the first item the
     * text is always longer than 2. Example: names a and b give [ then ["a" (length 4), then
     * ["a","b"]. With no names the result is [].
     */
    private void createRequest() {
        String photoNameArray = "[";
        for (int i = 0; i < photoResponseNameList.size(); i++) {
            if (photoNameArray.length() > 2) {
                photoNameArray += ",";
            }
            photoNameArray += ("\"" + photoResponseNameList.get(i) + "\"");
        }
        photoNameArray += "]";

        SharedPreferences sharedPreferences = getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
        // Sends the field texts, the ids at countryIndex, stateIndex and areaIndex, the stored
        // token, and device id and info. All three indexes must be valid. In this file they are
        // set together with the country, state and city fields that submit checks.
        AsynRestClient.createRequest(vehicleBrandEditText.getText().toString(), modelEditText.getText().toString(), partsRequestEditText.getText().toString(), telephoneEditText.getText().toString(), areaIdList.get(areaIndex), stateIdList.get(stateIndex), countryIdList.get(countryIndex), emailEditText.getText().toString(), photoNameArray, sharedPreferences.getString(getResources().getString(R.string.param_token), ""), Utility.getDeviceId(NewRequestPartsActivity.this), Utility.getDeviceInfo(), new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                delegate.showProgressDialog(NewRequestPartsActivity.this, "", getResources().getString(R.string.progress_loading));
            }

            @Override
            public void onFinish() {
                delegate.dismissProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = new String(response);
                responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");

                SharedPreferences sharedPreferences = getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Stores the chosen area and state ids; retrieveState and retrieveArea read them
                // on the next visit to preselect the same place. apply writes in the background.
                editor.putString(getResources().getString(R.string.param_area_id), areaIdList.get(areaIndex));
                editor.putString(getResources().getString(R.string.param_state_id), stateIdList.get(stateIndex));
                editor.apply();

                Log.e("Response", responseString);

                // The message stays until OK is tapped, which leaves the screen. Max lines is
                // raised so that a long message wraps instead of being cut off.
                Snackbar snackbar = Snackbar.make(contentMain, getResources().getString(R.string.success_request_created), Snackbar.LENGTH_INDEFINITE);
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setMaxLines(50);
                snackbar.setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
                snackbar.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
            }
        });
    }

    public void alertImagePickerSource() {
        // The list order matters: onClick treats position 0 as the gallery and any other position
        // as the camera.
        ArrayList<String> imageSourceList = new ArrayList();
        imageSourceList.add(getResources().getString(R.string.gallery));
        imageSourceList.add(getResources().getString(R.string.camera));

        final CharSequence[] items = imageSourceList.toArray(new CharSequence[imageSourceList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(NewRequestPartsActivity.this);
        builder.setTitle(getResources().getString(R.string.choose_action));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // The picked image comes back in onActivityResult under
                    // LIBRARY_IMAGE_RESULT_CODE.
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, LIBRARY_IMAGE_RESULT_CODE);
                } else {
                    // Without the permission it is asked for on each tap, also after an earlier
                    // denial; onRequestPermissionsResult opens the camera once it is granted. The
                    // camera opens directly only when the permission is already granted.
                    if (ContextCompat.checkSelfPermission(NewRequestPartsActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(NewRequestPartsActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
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
     * Opens the camera only when external storage is mounted for writing. The read-only and all
     * other states show the same error.
     */
    public void triggerCamera() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Kept in the imagePath field because the camera writes to this file, and
            // onActivityResult then adds the file from that same field.
            imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + AppDelegate.appPath + Utility.fileNameGenerator(this) + ".jpg";
            File imageFile = new File(imagePath);
            Uri imageURI = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                imageURI = FileProvider.getUriForFile(this, "my.com.calrotia.android.provider", imageFile);
            } else {
                imageURI = Uri.fromFile(imageFile);
            }
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageURI);
            startActivityForResult(i, CAMERA_IMAGE_RESULT_CODE);
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            delegate.showSnackBar(getResources().getText(R.string.error_unable_to_open_camera) + "", contentMain);
        } else {
            delegate.showSnackBar(getResources().getText(R.string.error_unable_to_open_camera) + "", contentMain);
        }
    }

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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored. The camera branch does not check data, because
        // with EXTRA_OUTPUT the image is in the file and the returned intent may be null.
        if (requestCode == LIBRARY_IMAGE_RESULT_CODE && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            // The gallery returns a content URI; the DATA column is queried to get a file path
            // that setPhoto can resize.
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
            // May be null, in which case setPhoto fails and shows the generic error.
            imagePath = picturePath;
            notifyImageResult();
        } else if (requestCode == CAMERA_IMAGE_RESULT_CODE && resultCode == RESULT_OK) {
            notifyImageResult();
        }
    }

    /**
     * Both result branches end here, adding whatever path imagePath holds at that moment.
     */
    public void notifyImageResult() {
        setPhoto(imagePath);
    }

    /**
     * Replaces the state list with the states of the country at countryIndex. updateState selects
     * the first state. retrieveAreaIfStateSelected restores the saved state and fetches its areas.
     * Without a connection only a snackbar is shown and nothing changes.
     */
    private void retrieveState(boolean updateState, boolean retrieveAreaIfStateSelected) {
        if (Utility.isNetworkConnected(NewRequestPartsActivity.this)) {
            AsynRestClient.retrieveState(countryIdList.get(countryIndex), new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    delegate.showProgressDialog(NewRequestPartsActivity.this, "", getResources().getString(R.string.progress_loading));
                }

                @Override
                public void onFinish() {
                    delegate.dismissProgressDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String responseString = new String(response);
                    // The replace turns a JSON null value into "" so getString gives an empty
                    // string. The letters null inside other text are left as they are.
                    responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");
                    // Collapses any run of four quote characters to two, so """" becomes "".
                    responseString = responseString.replace("\"\"\"\"", "\"\"");
                    Log.e("Response", responseString);

                    // stateIndex is not reset here. The callers set it first: the country pick
                    // sets it to 0, and the restore below overwrites it.
                    stateIdList.clear();
                    stateNameList.clear();
                    JSONObject json = null;
                    try {
                        json = new JSONObject(responseString);
                        JSONArray stateArray = json.getJSONArray("states");
                        for (int i = 0; i < stateArray.length(); i++) {
                            JSONObject data = (JSONObject) stateArray.get(i);

                            stateIdList.add(data.getString("id"));
                            stateNameList.add(data.getString("name"));
                        }

                        // With updateState the first state is picked automatically. With
                        // retrieveAreaIfStateSelected the saved state id from the last request is
                        // restored, and its areas are loaded, only when it is in the new list.
                        if (updateState) {
                            // Needs at least one state in the new list; an empty list would make
                            // this get fail.
                            stateIndex = 0;
                            stateEditText.setText(stateNameList.get(stateIndex).toUpperCase());
                        }
                        if (retrieveAreaIfStateSelected) {
                            SharedPreferences sharedPreferences = getSharedPreferences(AppDelegate.SharedPreferencesTag, MODE_PRIVATE);
                            int stateIndexValue = stateIdList.indexOf(sharedPreferences.getString(getResources().getString(R.string.param_state_id), ""));
                            if (stateIndexValue != -1) {
                                stateIndex = stateIndexValue;
                                stateEditText.setText(stateNameList.get(stateIndex));
                                retrieveArea();
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
                }
            });
        } else {
            delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
        }
    }
}
