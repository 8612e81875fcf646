/*
 * Tests the spare-parts search form against the test server, starting from Home's spare-parts
 * button. The form has seven pickers: country, state, area, vehicle brand, vehicle model, product
 * brand and main product, plus a description box. Choosing a country reloads the states, a state
 * reloads the areas and a brand reloads the models; each change puts the picks that depend on it
 * back to ALL. AppTesting.pickerOptions and pickOption read and pick dialog rows by their shown
 * upper-case text. Failure cases point one static AsynRestClient URL at a failing operation at a
 * time and restore all of them in a finally block.
 */
package my.com.calrotia.android.activity;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import my.com.calrotia.android.AppTesting;
import my.com.calrotia.android.data.AsynRestClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The spare-parts search form, opened from Home's spare-parts button. */
@RunWith(RobolectricTestRunner.class)
public class SearchSparePartsActivityTest {

    /**
     * These literals must equal the app's message texts exactly, since waitForText and
     * snackbarGone compare whole strings.
     */
    private static final String NO_INTERNET = "No internet connection. Please check your network and try again.";
    private static final String GENERIC = "Something went wrong. Please try again later.";

    @Before
    public void setUp() {
        AppTesting.server();
        AppTesting.grantAll();
    }

    @Test
    public void formLoadsPickListsReloadsStatesAreasModelsAndResets() {
        SearchSparePartsActivity form = AppTesting.openSparePartsSearchForm();

        // Straight after opening, the label holds the server's case; the picker shows it
        // upper-cased.
        assertEquals("Malaysia", AppTesting.textOf(form.countryTextView));
        assertEquals(Arrays.asList("MALAYSIA", "SINGAPORE"), AppTesting.pickerOptions(form.countryLayout));
        assertEquals(Arrays.asList("ALL", "SELANGOR", "JOHOR", "PENANG"), AppTesting.pickerOptions(form.stateLayout));
        assertEquals(Arrays.asList("ALL", "TOYOTA", "HONDA", "NISSAN", "PERODUA"), AppTesting.pickerOptions(form.vehicleBrandLayout));
        assertEquals(Arrays.asList("ALL", "BOSCH", "DENSO", "NGK", "BREMBO", "KYB"), AppTesting.pickerOptions(form.productBrandLayout));
        assertEquals(Arrays.asList("ALL", "ENGINE PARTS", "BRAKE SYSTEM", "SUSPENSION", "ELECTRICAL", "FILTERS"),
                AppTesting.pickerOptions(form.mainProductLayout));

        AppTesting.pickOption(form.countryLayout, "SINGAPORE");
        // The state name list keeps the server's case, so the wait looks for "Central" while the
        // picker shows "CENTRAL".
        AppTesting.waitFor(() -> form.stateNameList.contains("Central"));
        assertEquals("SINGAPORE", AppTesting.textOf(form.countryTextView));
        assertEquals(Arrays.asList("ALL", "CENTRAL", "EAST"), AppTesting.pickerOptions(form.stateLayout));

        AppTesting.pickOption(form.stateLayout, "CENTRAL");
        AppTesting.waitFor(() -> form.areaNameList.contains("Orchard"));
        assertEquals("CENTRAL", AppTesting.textOf(form.stateTextView));
        assertEquals(Arrays.asList("ALL", "ORCHARD"), AppTesting.pickerOptions(form.areaLayout));

        AppTesting.pickOption(form.vehicleBrandLayout, "HONDA");
        // Choosing a brand loads its models into vehicleModelNameList.
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Civic"));
        assertEquals("HONDA", AppTesting.textOf(form.vehicleBrandTextView));
        assertEquals(Arrays.asList("ALL", "CIVIC", "CITY", "ACCORD"), AppTesting.pickerOptions(form.vehicleModelLayout));

        AppTesting.pickOption(form.areaLayout, "ORCHARD");
        AppTesting.pickOption(form.vehicleModelLayout, "CITY");
        AppTesting.pickOption(form.productBrandLayout, "BREMBO");
        AppTesting.pickOption(form.mainProductLayout, "FILTERS");
        // The description is typed directly and is not part of picks(), so it is checked on its
        // own after the reset.
        form.descriptionEditText.setText("filter");
        assertEquals(Arrays.asList("SINGAPORE", "CENTRAL", "ORCHARD", "HONDA", "CITY", "BREMBO", "FILTERS"), picks(form));

        form.resetLayout.performClick();
        // Reset puts the country back to its first row, now shown as "MALAYSIA" rather than the
        // "Malaysia" seen on load, and sets the other six picks to ALL.
        assertEquals(Arrays.asList("MALAYSIA", "ALL", "ALL", "ALL", "ALL", "ALL", "ALL"), picks(form));
        assertEquals("", AppTesting.textOf(form.descriptionEditText));
    }

    @Test
    public void dependentPicksGoBackToAllAndAllStateListsTheWholeCountrysAreas() {
        SearchSparePartsActivity form = AppTesting.openSparePartsSearchForm();

        AppTesting.pickOption(form.stateLayout, "JOHOR");
        AppTesting.waitFor(() -> form.areaNameList.contains("Johor Bahru"));
        // JOHOR's areas: ALL plus JOHOR BAHRU and BATU PAHAT.
        assertEquals(Arrays.asList("ALL", "JOHOR BAHRU", "BATU PAHAT"), AppTesting.pickerOptions(form.areaLayout));
        AppTesting.pickOption(form.areaLayout, "BATU PAHAT");
        // Going back to ALL state must drop BATU PAHAT as the area and load every area in the
        // country.
        AppTesting.pickOption(form.stateLayout, "ALL");
        AppTesting.waitFor(() -> form.areaNameList.contains("Shah Alam"));
        assertEquals("ALL", AppTesting.textOf(form.areaTextView));
        // Selangor's three, Johor's two and Penang's two areas follow ALL in that order, eight
        // rows in total.
        assertEquals(Arrays.asList("ALL", "SHAH ALAM", "PETALING JAYA", "KLANG", "JOHOR BAHRU", "BATU PAHAT",
                "GEORGE TOWN", "BUTTERWORTH"), AppTesting.pickerOptions(form.areaLayout));

        AppTesting.pickOption(form.stateLayout, "PENANG");
        AppTesting.waitFor(() -> form.areaNameList.contains("George Town"));
        AppTesting.pickOption(form.countryLayout, "SINGAPORE");
        AppTesting.waitFor(() -> form.stateNameList.contains("East"));
        // A country change puts the state back to ALL even when a state was chosen before.
        assertEquals("ALL", AppTesting.textOf(form.stateTextView));

        AppTesting.pickOption(form.vehicleBrandLayout, "TOYOTA");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Hilux"));
        AppTesting.pickOption(form.vehicleModelLayout, "HILUX");
        AppTesting.pickOption(form.vehicleBrandLayout, "NISSAN");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Navara"));
        // A new brand clears the chosen model; NISSAN offers only ALMERA and NAVARA.
        assertEquals("ALL", AppTesting.textOf(form.vehicleModelTextView));
        assertEquals(Arrays.asList("ALL", "ALMERA", "NAVARA"), AppTesting.pickerOptions(form.vehicleModelLayout));
    }

    @Test
    public void failedRequestsShowTheGenericErrorAndNoNetworkSaysSo() {
        // Home is opened only after its product groups have loaded, and the form only after its
        // main-product list holds more than ALL.
        HomeActivity home = AppTesting.openHomeOnceProductGroupsLoaded();
        home.searchSparePartsLayout.performClick();
        // The intent is kept so later forms can be built from it under failing and offline
        // conditions.
        Intent intent = shadowOf(home).getNextStartedActivity();
        SearchSparePartsActivity form = AppTesting.buildActivity(SearchSparePartsActivity.class, intent);
        AppTesting.waitFor(() -> form.mainProductNameList.size() > 1);

        String params = AsynRestClient.retrieveParamUrl, states = AsynRestClient.retrieveStateUrl;
        String areas = AsynRestClient.retrieveAreaUrl, models = AsynRestClient.retrieveVehicleModelUrl;
        try {
            // URLs are broken one at a time just before the pick that uses them, so each error
            // belongs to one request.
            AsynRestClient.retrieveStateUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            AppTesting.pickOption(form.countryLayout, "SINGAPORE");
            AppTesting.waitForText(form, GENERIC);
            // A failed state request keeps Malaysia's states rather than clearing them.
            assertEquals(Arrays.asList("ALL", "SELANGOR", "JOHOR", "PENANG"), AppTesting.pickerOptions(form.stateLayout));
            // Each snackbarGone clears the previous error, so the next waitForText must see a new
            // snackbar.
            snackbarGone(form);

            AsynRestClient.retrieveAreaUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            AppTesting.pickOption(form.stateLayout, "JOHOR");
            AppTesting.waitForText(form, GENERIC);
            // A failed area request leaves only the ALL row.
            assertEquals(Arrays.asList("ALL"), AppTesting.pickerOptions(form.areaLayout));
            snackbarGone(form);

            AsynRestClient.retrieveVehicleModelUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            AppTesting.pickOption(form.vehicleBrandLayout, "HONDA");
            AppTesting.waitForText(form, GENERIC);
            assertEquals(Arrays.asList("ALL"), AppTesting.pickerOptions(form.vehicleModelLayout));

            AsynRestClient.retrieveParamUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            // A second form from the same intent, built with the parameter lookup failing, keeps
            // only ALL in its brand picker.
            SearchSparePartsActivity failed = AppTesting.buildActivity(SearchSparePartsActivity.class, intent);
            AppTesting.waitForText(failed, GENERIC);
            assertEquals(Arrays.asList("ALL"), AppTesting.pickerOptions(failed.vehicleBrandLayout));
        } finally {
            AsynRestClient.retrieveParamUrl = params;
            AsynRestClient.retrieveStateUrl = states;
            AsynRestClient.retrieveAreaUrl = areas;
            AsynRestClient.retrieveVehicleModelUrl = models;
        }

        // The URLs are restored before this point, so only the lack of network makes these
        // requests fail.
        AppTesting.noNetwork();
        SearchSparePartsActivity offline = AppTesting.buildActivity(SearchSparePartsActivity.class, intent);
        AppTesting.waitForText(offline, NO_INTERNET);
        assertEquals(Arrays.asList("ALL"), AppTesting.pickerOptions(offline.vehicleBrandLayout));
        snackbarGone(offline);
        // Even choosing ALL as the brand asks for models and shows the no-internet message again.
        AppTesting.pickOption(offline.vehicleBrandLayout, "ALL");
        AppTesting.waitForText(offline, NO_INTERNET);
    }

    // ---------------------------------------------------------------- helpers

    /** Lets the long snackbar time out. */
    private static void snackbarGone(Activity activity) {
        // Five seconds of main-looper time covers the long snackbar, after which neither message
        // may remain on screen.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(AppTesting.texts(activity).contains(GENERIC) || AppTesting.texts(activity).contains(NO_INTERNET));
    }

    /**
     * The seven picker labels in screen order; the description is left out.
     */
    private static List<String> picks(SearchSparePartsActivity form) {
        return Arrays.asList(AppTesting.textOf(form.countryTextView), AppTesting.textOf(form.stateTextView),
                AppTesting.textOf(form.areaTextView), AppTesting.textOf(form.vehicleBrandTextView),
                AppTesting.textOf(form.vehicleModelTextView), AppTesting.textOf(form.productBrandTextView),
                AppTesting.textOf(form.mainProductTextView));
    }
}
