/*
 * Lets the user pick a country, state, area and vehicle brand as search filters, then opens the
 * request parts list with the chosen ids. Each filter is kept as parallel id and name lists plus
 * an index. Index 0 of most lists is an "all" row with an empty id. onCreate seeds these rows,
 * shows them, and asks the server for every parameter list through retrieveParam. Tapping a filter
 * sets chooseType and opens alertSingleSelection, whose item click writes the matching index. A
 * new country triggers retrieveState and a new state triggers retrieveArea, and each rebuilds the
 * dependent lists when its response arrives.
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
import android.view.ViewGroup.LayoutParams;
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

public class SearchRequestPartsActivity extends AppCompatActivity {
	
	/**
	 * Root view used as the anchor for every snackbar this screen shows.
	 */
	private LinearLayout contentMain;
	/**
	 * Application object cast to AppDelegate; it owns the progress dialog and snackbar shown
	 * around each request.
	 */
	private AppDelegate delegate;
	
	public EditText navigationBarSearchEditText;
	/**
	 * Holds the most recent selection dialog so its item and close listeners can dismiss it; each
	 * call to alertSingleSelection replaces it with a new one.
	 */
	public Dialog dialogPopUp;
	
	/**
	 * Which filter the open dialog edits: 0 country, 1 state, 2 area, 3 vehicle brand. Both the
	 * dialog title and the item click branch on it, so it must be set before alertSingleSelection
	 * runs.
	 */
	public int chooseType = 0;
	
	public TextView countryTextView;
	public LinearLayout countryLayout;
	
	public TextView stateTextView;
	public LinearLayout stateLayout;
	
	public TextView areaTextView;
	public LinearLayout areaLayout;
	
	public TextView vehicleBrandTextView;
	public LinearLayout vehicleBrandLayout;
	
	public LinearLayout searchLayout;
	
	public LinearLayout resetLayout;
	
	public ImageButton navigationBarSearchLeftButton;
	
	/**
	 * Each index points into its id list and its name list at the same position, so those two
	 * lists must always be added to and cleared together.
	 */
	public int stateIndex = 0; 
	public ArrayList<String> stateIdList = new ArrayList<>();
	public ArrayList<String> stateNameList = new ArrayList<>();
	
	public int areaIndex = 0; 
	public ArrayList<String>areaIdList = new ArrayList<>();
	public ArrayList<String>areaNameList = new ArrayList<>();
	
	/**
	 * Five parallel lists for countries, where entry i of each belongs to the same country; only
	 * the id and name lists are read on this screen.
	 */
	public int countryIndex = 0; 
	public ArrayList<String>countryIdList = new ArrayList<>();
	public ArrayList<String>countryNameList = new ArrayList<>();
	public ArrayList<String>countryCode2List = new ArrayList<>();
	public ArrayList<String>countryCode3List = new ArrayList<>();
	public ArrayList<String>countryIntCodeList = new ArrayList<>();
	
	public int productBrandIndex=0;
	public ArrayList<String>productBrandIdList = new ArrayList<>();
	public ArrayList<String>productBrandNameList = new ArrayList<>();
	
	public int mainProductIndex = 0;
	public ArrayList<String>mainProductIdList = new ArrayList<>();
	public ArrayList<String>mainProductNameList = new ArrayList<>();
	
	public int vehicleBrandIndex = 0;
	public ArrayList<String>vehicleBrandIdList = new ArrayList<>();
	public ArrayList<String>vehicleBrandNameList = new ArrayList<>();
	
	public int sparepartsTypeIndex = 0;
	public ArrayList<String>sparepartsTypeIdList = new ArrayList<>();
	public ArrayList<String>sparepartsTypeNameList = new ArrayList<>();
	
	public int businessTypeIndex = 0;
	public ArrayList<String>businessTypeIdList = new ArrayList<>();
	public ArrayList<String>businessTypeNameList = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		delegate = (AppDelegate) getApplication();
		setContentView(R.layout.activity_search_request_parts);
		this.contentMain = (LinearLayout) this.findViewById(R.id.content_main);
		this.navigationBarSearchLeftButton = (ImageButton) this.findViewById(R.id.navigation_bar_search_input_left_button);
		this.navigationBarSearchLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		this.countryTextView = (TextView) this.findViewById(R.id.country_textview);
		this.countryLayout = (LinearLayout) this.findViewById(R.id.country_layout);
		this.countryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the dialog opens so that it titles itself for countries and routes
				// the picked row to countryIndex.
				chooseType = 0;
				alertSingleSelection();
			}
		});
		
		this.stateTextView = (TextView) this.findViewById(R.id.state_textview);
		this.stateLayout = (LinearLayout) this.findViewById(R.id.state_layout);
		this.stateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseType = 1;
				alertSingleSelection();
			}
		});
		
		this.areaTextView = (TextView) this.findViewById(R.id.area_textview);
		this.areaLayout = (LinearLayout) this.findViewById(R.id.area_layout);
		this.areaLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseType = 2;
				alertSingleSelection();
			}
		});
		
		this.vehicleBrandTextView = (TextView) this.findViewById(R.id.vehicle_brand_textview);
		this.vehicleBrandLayout = (LinearLayout) this.findViewById(R.id.vehicle_brand_layout);
		this.vehicleBrandLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseType = 3;
				alertSingleSelection();
			}
		});
		
		this.resetLayout = (LinearLayout) this.findViewById(R.id.reset_layout);
		this.resetLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the indices are reset and the lists keep their rows. The country goes to
				// row 0, which is the first server country once data has loaded. The state and
				// area lists keep whatever the last reload put in them.
				countryIndex = 0;
				stateIndex = 0;
				areaIndex = 0;
				vehicleBrandIndex = 0;
				mainProductIndex = 0;
				productBrandIndex = 0;
				sparepartsTypeIndex = 0;
				businessTypeIndex = 0;
				setAllSelection();
			}
		});
		
		this.searchLayout = (LinearLayout) this.findViewById(R.id.search_layout);
		this.searchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network check comes first, so no list screen is opened offline. Only ids
				// travel in the intent, and row 0 of state, area and vehicle brand sends an empty
				// id for the all row.
				if(Utility.isNetworkConnected(SearchRequestPartsActivity.this)) {
					Intent intent = new Intent(SearchRequestPartsActivity.this, RequestPartsListActivity.class);
					intent.putExtra("SearchCountry", countryIdList.get(countryIndex));
					intent.putExtra("SearchState", stateIdList.get(stateIndex));
					intent.putExtra("SearchCity", areaIdList.get(areaIndex));
					intent.putExtra("SearchVehicleBrand", vehicleBrandIdList.get(vehicleBrandIndex));
					startActivity(intent);
				} else {
					delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
				}
			}
		});
		
		// Default set all searching list ID
		this.stateIndex = 0; 
		this.areaIndex = 0; 
		this.vehicleBrandIndex = 0;
		
		// Every list starts with one placeholder row with an empty id at index 0. retrieveParam
		// appends the server rows after it, so index 0 keeps meaning no filter.
		this.businessTypeIdList.clear();
		this.businessTypeNameList.clear();
		
		businessTypeIdList.add("");
		businessTypeNameList.add("all");
		
		this.sparepartsTypeIdList.clear();
		this.sparepartsTypeNameList.clear();
		
		sparepartsTypeIdList.add("");
		sparepartsTypeNameList.add("all");
		
		this.vehicleBrandIdList.clear();
		this.vehicleBrandNameList.clear();
		
		vehicleBrandIdList.add("");
		vehicleBrandNameList.add("all");
		
		this.mainProductIdList.clear();
		this.mainProductNameList.clear();
		
		mainProductIdList.clear();
		mainProductIdList.add("");
		mainProductNameList.add("all");
		
		this.productBrandIdList.clear();
		this.productBrandNameList.clear();
		
		productBrandIdList.add("");
		productBrandNameList.add("all");
		
		this.countryIdList.clear();
		this.countryNameList.clear();
		this.countryCode2List.clear();
		this.countryCode3List.clear();
		this.countryIntCodeList.clear();
		
		// The country placeholder has an empty name, so the country field is blank until the
		// server answers; retrieveParam clears this row instead of keeping it.
		countryIdList.add("");
		countryNameList.add("");
		countryCode2List.add("");
		countryCode3List.add("");
		countryIntCodeList.add("");
		
		this.stateIdList.clear();
		this.stateNameList.clear();
		
		this.stateIdList.add("");
		this.stateNameList.add("ALL");
		
		this.areaIdList.clear();
		this.areaNameList.clear();
		
		this.areaIdList.add("");
		this.areaNameList.add("ALL");
		
		// Shows row 0 of each list so the fields are filled before the request finishes;
		// retrieveParam must run after the seeding because it appends to these lists.
		this.setAllSelection();
		
		this.retrieveParam();
		
		this.delegate.isConnected(this.contentMain, this);
		
	}
	
	/**
	 * Writes the name at each current index into its field. The country is shown as received,
	 * while the other three are upper-cased, so "all" shows as "ALL". It reads all four lists, so
	 * every index must lie inside its list when this is called.
	 */
	public void setAllSelection() {
		
		countryTextView.setText(countryNameList.get(countryIndex));
		stateTextView.setText(stateNameList.get(stateIndex).toUpperCase());
		areaTextView.setText(areaNameList.get(areaIndex).toUpperCase());
		vehicleBrandTextView.setText(vehicleBrandNameList.get(vehicleBrandIndex).toUpperCase());
		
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
		// No menu is inflated here, so the activity contributes no menu items.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds a fresh dialog each time, filling the screen. The window background is transparent,
	 * so the layout's own content forms the visible box. The tapped position is used directly as
	 * an index into the list chosen by chooseType, so the adapter's row order must match that
	 * list.
	 */
	public void alertSingleSelection() {
		dialogPopUp = new Dialog(this);
		dialogPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogPopUp.setContentView(R.layout.alert_single_selection_list);
		dialogPopUp.setCanceledOnTouchOutside(true);
		Window window = dialogPopUp.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		window.setGravity(Gravity.CENTER);
		
		TextView titleTextView = (TextView) dialogPopUp.findViewById(R.id.title_textview);
		
		if( chooseType == 0 ) { // Country list
			titleTextView.setText("Select Country");
		} else if ( chooseType == 1 ) { // State list
			titleTextView.setText("Select State");
		} else if ( chooseType == 2 ) { // Area
			titleTextView.setText("Select Area");
		} else if ( chooseType == 3 ) { // Vehicle Brand
			titleTextView.setText("Select Vehicle Brand");
		}
		
		ListView listView = (ListView) dialogPopUp.findViewById(R.id.list_view);
		
		AlertSingleSelectionAdapter adapter = new AlertSingleSelectionAdapter(this, 3);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				
				if (chooseType == 0) { // Country
					// The position becomes the index directly: tapping the third row sets
					// countryIndex to 2 and shows countryNameList.get(2).
					countryIndex = index;
					countryTextView.setText(countryNameList.get(countryIndex).toUpperCase());
					// Changing the country reloads the states for it, and changing the state
					// reloads the areas. Each reload resets its own index to 0 only when an
					// answer arrives; the state reload resets the areas too.
					retrieveState();
				} else if ( chooseType == 1 ) { // State
					// stateIndex is set before retrieveArea so the request carries the id of the
					// newly picked state.
					stateIndex = index;
					stateTextView.setText(stateNameList.get(stateIndex).toUpperCase());
					retrieveArea();
				} else if ( chooseType == 2 ) { // Area
					areaIndex = index;
					areaTextView.setText(areaNameList.get(areaIndex).toUpperCase());
				} else if ( chooseType == 3 ) { // VehicleBrand
					vehicleBrandIndex = index;
					vehicleBrandTextView.setText(vehicleBrandNameList.get(vehicleBrandIndex).toUpperCase());
				}
				// The dialog closes right after the pick, before any reload started above has
				// answered.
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
	 * Fetches all parameter lists in one request and appends each section's rows after its
	 * placeholder. Sections are read in order with getJSONObject and getJSONArray, which throw on
	 * a missing key, so one bad section stops the rest. Earlier lists keep their new rows and
	 * later ones keep only their placeholder.
	 */
	private void retrieveParam() {
		AsynRestClient.retrieveParam(new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				// onStart and onFinish bracket the request, so the loading dialog is shown and
				// then dismissed whether the request succeeds or fails.
				delegate.showProgressDialog(SearchRequestPartsActivity.this, "", getResources().getString(R.string.progress_loading));
			}
			
			@Override
			public void onFinish() {
				delegate.dismissProgressDialog();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String responseString = new String(responseBody);
				// A JSON null value becomes an empty quoted string, so it reads back as "" rather
				// than failing or coming back as text. The letters null inside other text are left
				// as they are.
				responseString = responseString.replaceAll(Utility.JSON_NULL, "\"\"");
				// Any four quote marks in a row are collapsed to two, so an empty string doubled
				// by the previous step reads back as a single empty string.
				responseString = responseString.replace("\"\"\"\"", "\"\"");
				Log.e("Response", responseString);
				try {
					
					JSONObject generalObject = new JSONObject(responseString);
					
					JSONObject businessTypeObject = generalObject.getJSONObject("businesstype");
					JSONArray businessTypeArray = businessTypeObject.getJSONArray("data");
					for(int j=0; j<businessTypeArray.length(); j++) {
						JSONObject dataJSONObject = (JSONObject) businessTypeArray.get(j);
						// Each data row is cast to JSONObject and must carry both id and name, or
						// getString throws and parsing stops at this row.
						businessTypeIdList.add(dataJSONObject.getString("id"));
						businessTypeNameList.add(dataJSONObject.getString("name"));
					}
					
					JSONObject sparepartsTypeObject = generalObject.getJSONObject("sparepartstype");
					JSONArray sparepartsTypeArray = sparepartsTypeObject.getJSONArray("data");
					for(int j=0; j<sparepartsTypeArray.length(); j++) {
						JSONObject dataJSONObject = (JSONObject) sparepartsTypeArray.get(j);
						sparepartsTypeIdList.add(dataJSONObject.getString("id"));
						sparepartsTypeNameList.add(dataJSONObject.getString("name"));
					}
					
					JSONObject vehicleBrandObject = generalObject.getJSONObject("vehiclebrand");
					JSONArray vehicleBrandArray = vehicleBrandObject.getJSONArray("data");
					for(int j=0; j<vehicleBrandArray.length(); j++) {
						JSONObject dataJSONObject = (JSONObject) vehicleBrandArray.get(j);
						vehicleBrandIdList.add(dataJSONObject.getString("id"));
						vehicleBrandNameList.add(dataJSONObject.getString("name"));
					}
					
					JSONObject mainProductObject = generalObject.getJSONObject("mainproduct");
					JSONArray mainProductArray = mainProductObject.getJSONArray("data");
					for(int j=0; j<mainProductArray.length(); j++) {
						JSONObject dataJSONObject = (JSONObject) mainProductArray.get(j);
						mainProductIdList.add(dataJSONObject.getString("id"));
						mainProductNameList.add(dataJSONObject.getString("name"));
					}
					
					JSONObject productBrandObject = generalObject.getJSONObject("productbrand");
					JSONArray productBrandArray = productBrandObject.getJSONArray("data");
					for(int j=0; j<productBrandArray.length(); j++) {
						JSONObject dataJSONObject = (JSONObject) productBrandArray.get(j);
						productBrandIdList.add(dataJSONObject.getString("id"));
						productBrandNameList.add(dataJSONObject.getString("name"));
					}
					
					JSONObject countryObject = generalObject.getJSONObject("country");
					JSONArray countryArray = countryObject.getJSONArray("countries");
					
					// Unlike the other lists, the country lists are cleared here, once the country
					// section has been found. The country filter therefore has no empty row once
					// the data arrives.
					countryIdList.clear();
					countryNameList.clear();
					countryCode2List.clear();
					countryCode3List.clear();
					countryIntCodeList.clear();
					
					for(int j=0; j<countryArray.length(); j++) {
						JSONObject countryJSONObject = (JSONObject) countryArray.get(j);
						countryIdList.add(countryJSONObject.getString("id"));
						countryNameList.add(countryJSONObject.getString("name"));
						countryCode2List.add(countryJSONObject.getString("charcode_2"));
						countryCode3List.add(countryJSONObject.getString("charcode_3"));
						countryIntCodeList.add(countryJSONObject.getString("intcode"));
					}
					
					JSONObject stateObject = generalObject.getJSONObject("state");
					JSONArray stateArray = stateObject.getJSONArray("states");
					for(int j=0; j<stateArray.length(); j++) {
						JSONObject stateJSONObject = (JSONObject) stateArray.get(j);
						// States are appended after the "ALL" row seeded in onCreate without
						// clearing, so the first state sits at index 1.
						stateIdList.add(stateJSONObject.getString("id"));
						stateNameList.add(stateJSONObject.getString("name"));
					}
					
					// Select the first country.
					if (countryIdList.size() > 0) {
						countryIndex = 0;
						// The first country's name is shown as received, not upper-cased, in the
						// same way as setAllSelection; the state and area fields are not redrawn
						// here.
						countryTextView.setText(countryNameList.get(countryIndex));
					}
					
				} catch (JSONException e) {
					// A parse failure is only printed. No snackbar is shown, and each list stays
					// filled as far as parsing reached.
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				// After a failed request the lists hold only their placeholder rows, so the
				// filters stay on "ALL" and the country on its blank row.
				delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
			}
		});
	}
	
	/**
	 * Loads the areas of the chosen country and state, sending the ids at the current indices;
	 * with state "ALL" selected, the state id sent is empty. No network check is made before
	 * sending, unlike retrieveState.
	 */
	private void retrieveArea() {
		AsynRestClient.retrieveArea(countryIdList.get(countryIndex), stateIdList.get(stateIndex), new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				delegate.showProgressDialog(SearchRequestPartsActivity.this, "", getResources().getString(R.string.progress_loading));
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
				
				// The area lists are rebuilt with "ALL" at index 0, and "ALL" selected, only when a
				// response arrives. After a failure, the previous areas and areaIndex stay as they
				// were.
				areaIdList.clear();
				areaNameList.clear();
				
				areaIdList.add("");
				areaNameList.add("ALL");
				
				areaIndex = 0;
				areaTextView.setText(areaNameList.get(areaIndex));
				
				// Areas are appended after "ALL". The field already shows "ALL", so it needs no
				// redraw when they arrive, and a parse error leaves "ALL" as the only row.
				try {
					JSONObject generalObject = new JSONObject(responseString);
					
					// The response must hold a top-level "areas" array; if it is missing, the list
					// stays at "ALL" alone.
					JSONArray areaArray = generalObject.getJSONArray("areas");
					for(int j=0; j<areaArray.length(); j++) {
						JSONObject areaJSONObject = (JSONObject) areaArray.get(j);
						areaIdList.add(areaJSONObject.getString("id"));
						areaNameList.add(areaJSONObject.getString("name"));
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
	
	/**
	 * Loads the states of the country at countryIndex after a network check. When offline, only a
	 * snackbar is shown, and the old states and areas stay in place.
	 */
	private void retrieveState() {
		if(Utility.isNetworkConnected(this)) {
			AsynRestClient.retrieveState(countryIdList.get(countryIndex), new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					delegate.showProgressDialog(SearchRequestPartsActivity.this, "", getResources().getString(R.string.progress_loading));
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
					
					// The previous states are dropped here, and the index is set back to 0 with
					// them, so a stateIndex from the old country cannot point into the new list.
					// The areas of the old state go back to "ALL" alone in the same way.
					stateIdList.clear();
					stateNameList.clear();
					
					stateIdList.add("");
					stateNameList.add("ALL");
					
					stateIndex = 0;
					stateTextView.setText(stateNameList.get(stateIndex).toUpperCase());
					
					// No area request follows this reset, so the area list stays at "ALL" alone
					// until a state is picked and retrieveArea runs.
					areaIdList.clear();
					areaNameList.clear();
					
					areaIdList.add("");
					areaNameList.add("ALL");
					
					areaIndex = 0;
					areaTextView.setText(areaNameList.get(areaIndex));
					
					try {
						JSONObject generalObject = new JSONObject(responseString);
						// Parsing comes after the reset, so even a malformed body leaves both
						// fields on "ALL" with valid indices.
						JSONArray stateArray = generalObject.getJSONArray("states");
						for(int j=0; j<stateArray.length(); j++) {
							JSONObject stateJSONObject = (JSONObject) stateArray.get(j);
							stateIdList.add(stateJSONObject.getString("id"));
							stateNameList.add(stateJSONObject.getString("name"));
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
					// On failure nothing is reset, so the state list still belongs to the previous
					// country while countryIndex and the country field already show the new one.
					delegate.showSnackBar(getResources().getString(R.string.error_generic), contentMain);
				}
			});
		} else {
			delegate.showSnackBar(getResources().getString(R.string.error_no_internet_connection), contentMain);
		}
	}
	
}
