/*
 * Robolectric tests of the company search form. The form loads its pick lists from the web
 * service, reloads dependent lists when a parent is picked (country to states, state to areas,
 * vehicle brand to models), resets its filters and starts the company list with the chosen ids as
 * extras. Failures are forced by pointing AsynRestClient's static addresses at an unknown op code
 * or at an answer missing the expected keys, and each test restores them in finally. The helpers
 * open each filter's full-screen pick dialog, read or tap its rows, wait for a reload's progress
 * dialog to close, and read the labels and intent extras in one fixed order.
 */
package my.com.calrotia.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import my.com.calrotia.android.AppTesting;
import my.com.calrotia.android.R;
import my.com.calrotia.android.data.AsynRestClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchCompanyActivityTest {

    /**
     * Snackbar texts, matched in full against the texts on screen.
     */
    private static final String GENERIC = "Something went wrong. Please try again later.";
    private static final String OFFLINE = "No internet connection. Please check your network and try again.";

    @Before
    public void setUp() {
        AppTesting.server();
    }

    @Test
    public void formLoadsItsPickListsWithProgressAndTheFirstCountry() {
        SearchCompanyActivity a = open();
        // The first dialog shown is the initial load's progress dialog; by the time open returns
        // it has been hidden.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Loading...", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        // The country label shows the first country as sent, while every other filter starts at
        // ALL.
        assertEquals(Arrays.asList("Malaysia", "ALL", "ALL", "ALL", "ALL", "ALL", "ALL", "ALL", "ALL"), labels(a));
        // The states of the first country come with the same answer.
        assertEquals(Arrays.asList("Select State", "ALL", "SELANGOR", "JOHOR", "PENANG"), dialog(a.stateLayout));
    }

    @Test
    public void eachFilterOpensItsPickDialogAndPickingSetsTheLabel() {
        SearchCompanyActivity a = open();
        // Each list starts with its dialog title; area and vehicle model hold only ALL until a
        // state or brand is picked.
        assertEquals(Arrays.asList("Select Country", "MALAYSIA", "SINGAPORE"), dialog(a.countryLayout));
        assertEquals(Arrays.asList("Select Area", "ALL"), dialog(a.areaLayout));
        assertEquals(Arrays.asList("Select Business Type", "ALL", "RETAILER", "WHOLESALER", "WORKSHOP", "DISTRIBUTOR"), dialog(a.businessTypeLayout));
        assertEquals(Arrays.asList("Select Spare Parts Type", "ALL", "ORIGINAL", "REPLACEMENT", "USED", "RECONDITIONED"), dialog(a.sparePartsTypeLayout));
        assertEquals(Arrays.asList("Select Vehicle Brand", "ALL", "TOYOTA", "HONDA", "NISSAN", "PERODUA"), dialog(a.vehicleBrandLayout));
        assertEquals(Arrays.asList("Select Vehicle Model", "ALL"), dialog(a.vehicleModelLayout));
        assertEquals(Arrays.asList("Select Product Category", "ALL", "ENGINE PARTS", "BRAKE SYSTEM", "SUSPENSION", "ELECTRICAL", "FILTERS"), dialog(a.mainProductLayout));
        assertEquals(Arrays.asList("Select Product brand", "ALL", "BOSCH", "DENSO", "NGK", "BREMBO", "KYB"), dialog(a.productBrandLayout));

        // A country reloads its states, a state its areas, a vehicle brand its models.
        pick(a.countryLayout, 1, true);
        // Picking SINGAPORE, row 1, replaced the states with that country's.
        assertEquals(Arrays.asList("Select State", "ALL", "CENTRAL", "EAST"), dialog(a.stateLayout));
        pick(a.stateLayout, 2, true);
        assertEquals(Arrays.asList("Select Area", "ALL", "TAMPINES"), dialog(a.areaLayout));
        // Area and the filters after it start no reload, so pick does not wait for a progress
        // dialog.
        pick(a.areaLayout, 1, false);
        pick(a.vehicleBrandLayout, 2, true);
        assertEquals(Arrays.asList("Select Vehicle Model", "ALL", "CIVIC", "CITY", "ACCORD"), dialog(a.vehicleModelLayout));
        pick(a.vehicleModelLayout, 3, false);
        pick(a.businessTypeLayout, 3, false);
        pick(a.sparePartsTypeLayout, 4, false);
        pick(a.mainProductLayout, 5, false);
        pick(a.productBrandLayout, 1, false);
        // Listed in labels' order, so the brand HONDA comes before its model ACCORD although it
        // was picked after the area.
        List<String> picked = Arrays.asList("SINGAPORE", "EAST", "TAMPINES", "WORKSHOP", "RECONDITIONED", "HONDA", "ACCORD", "FILTERS", "BOSCH");
        assertEquals(picked, labels(a));

        // The close icon leaves the choice as it was.
        a.businessTypeLayout.performClick();
        // The click opened a new dialog, so it is now the latest one.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.close_imageview).performClick();
        assertFalse(d.isShowing());
        assertEquals(picked, labels(a));
    }

    @Test
    public void resetPutsEveryFilterButTheCountryBackToAllAndClearsTheName() {
        SearchCompanyActivity a = open();
        pick(a.countryLayout, 1, true);
        pick(a.stateLayout, 1, true);
        pick(a.areaLayout, 1, false);
        pick(a.vehicleBrandLayout, 1, true);
        pick(a.vehicleModelLayout, 1, false);
        pick(a.businessTypeLayout, 1, false);
        pick(a.sparePartsTypeLayout, 1, false);
        pick(a.mainProductLayout, 1, false);
        pick(a.productBrandLayout, 1, false);
        a.navigationBarSearchEditText.setText("Sigma");

        a.resetLayout.performClick();
        // Reset keeps the country picked before it and puts every other filter back to ALL.
        assertEquals(Arrays.asList("SINGAPORE", "ALL", "ALL", "ALL", "ALL", "ALL", "ALL", "ALL", "ALL"), labels(a));
        assertEquals("", a.navigationBarSearchEditText.getText().toString());
        Intent sent = search(a);
        // Extras carry ids, not labels: SINGAPORE is sent as "2", and a filter left at ALL is sent
        // as an empty string.
        assertEquals("2", sent.getStringExtra("SearchCountry"));
        assertEquals("", sent.getStringExtra("SearchState"));
        assertEquals("", sent.getStringExtra("SearchVehicleModel"));
    }

    @Test
    public void searchButtonAndKeyboardSearchOpenTheListWithTheNameAndChosenIds() {
        SearchCompanyActivity a = open();
        pick(a.stateLayout, 1, true);
        pick(a.areaLayout, 2, false);
        pick(a.businessTypeLayout, 1, false);
        pick(a.sparePartsTypeLayout, 2, false);
        pick(a.vehicleBrandLayout, 2, true);
        pick(a.vehicleModelLayout, 1, false);
        pick(a.mainProductLayout, 2, false);
        pick(a.productBrandLayout, 4, false);
        a.navigationBarSearchEditText.setText("  Beta ");

        // The name is sent trimmed, and the other values are the server ids of the picked rows,
        // which need not match the row index: the first model under HONDA, row 1 after ALL, is
        // sent as "4".
        String[] expected = {"Beta", "1", "1", "2", "1", "2", "2", "4", "2", "4"};
        assertEquals(Arrays.asList(expected), extras(search(a)));

        // The keyboard's search action starts the same intent as the search button.
        a.navigationBarSearchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent byKeyboard = shadowOf(a).getNextStartedActivity();
        assertEquals(CompanyListActivity.class.getName(), byKeyboard.getComponent().getClassName());
        assertEquals(Arrays.asList(expected), extras(byKeyboard));

        // Another keyboard action starts nothing.
        a.navigationBarSearchEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // No new intent was started, so getNextStartedActivity returns null.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkTheFormSaysSoAndSendsNothing() {
        // With no network the form shows the no-internet text, never opens its progress dialog and
        // leaves the country label empty.
        AppTesting.noNetwork();
        String old = AsynRestClient.retrieveParamUrl;
        // Were anything sent, this address would answer with an error and show the generic text.
        AsynRestClient.retrieveParamUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
        try {
            SearchCompanyActivity a = AppTesting.buildActivity(SearchCompanyActivity.class, homeIntent());
            AppTesting.waitForText(a, OFFLINE);
            // Lets time pass so that a request, had one been sent to the broken address, would
            // have answered before the check for the generic text.
            AppTesting.idleWithTenClockSleeps();
            assertFalse(AppTesting.texts(a).contains(GENERIC));
            assertTrue(ShadowDialog.getShownDialogs().isEmpty());
            assertEquals(Arrays.asList("", "ALL", "ALL", "ALL", "ALL", "ALL", "ALL", "ALL", "ALL"), labels(a));
        } finally {
            AsynRestClient.retrieveParamUrl = old;
        }
    }

    @Test
    public void eachFailedLookupShowsTheGenericError() {
        // Saves all four addresses this test breaks, so finally can restore them even if an
        // assertion fails partway.
        String params = AsynRestClient.retrieveParamUrl, states = AsynRestClient.retrieveStateUrl,
                areas = AsynRestClient.retrieveAreaUrl, models = AsynRestClient.retrieveVehicleModelUrl;
        try {
            AsynRestClient.retrieveParamUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            SearchCompanyActivity failed = AppTesting.buildActivity(SearchCompanyActivity.class, homeIntent());
            AppTesting.waitForText(failed, GENERIC);
            // A failed first load leaves the country label empty.
            assertEquals("", failed.countryTextView.getText().toString());
            AsynRestClient.retrieveParamUrl = params;

            SearchCompanyActivity a = open();
            AsynRestClient.retrieveStateUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            AsynRestClient.retrieveAreaUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            AsynRestClient.retrieveVehicleModelUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            // Each pick starts a reload against a broken address: country loads states, state
            // loads areas, brand loads models.
            for (View filter : new View[]{a.countryLayout, a.stateLayout, a.vehicleBrandLayout}) {
                pick(filter, 1, true);
                AppTesting.waitForText(a, GENERIC);
                // The snackbar goes after its long delay.
                ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
                // Waiting for the snackbar to go means the next pass's waitForText only succeeds
                // on a new snackbar.
                AppTesting.waitFor(() -> !AppTesting.texts(a).contains(GENERIC));
            }
            // The label shows the pick; the lists that depend on it keep what they had.
            assertEquals(Arrays.asList("SINGAPORE", "SELANGOR", "ALL", "ALL", "ALL", "TOYOTA", "ALL", "ALL", "ALL"), labels(a));
            assertEquals(Arrays.asList("Select Area", "ALL"), dialog(a.areaLayout));
        } finally {
            AsynRestClient.retrieveParamUrl = params;
            AsynRestClient.retrieveStateUrl = states;
            AsynRestClient.retrieveAreaUrl = areas;
            AsynRestClient.retrieveVehicleModelUrl = models;
        }
    }

    @Test
    public void aNewCountryOrAListThatFailsToParsePutsTheListsUnderItBackToAll() {
        SearchCompanyActivity a = open();
        // Picking a state and then an area sets up a chain, so the next pick can show that a new
        // country clears the areas below it.
        pick(a.stateLayout, 1, true);
        pick(a.areaLayout, 2, false);
        pick(a.countryLayout, 1, true);
        // The new country's state reload cleared the areas to ALL and reset the area label.
        assertEquals(Arrays.asList("Select Area", "ALL"), dialog(a.areaLayout));
        assertEquals("ALL", a.areaTextView.getText().toString());

        pick(a.stateLayout, 2, true);
        pick(a.areaLayout, 1, false);
        pick(a.vehicleBrandLayout, 2, true);
        pick(a.vehicleModelLayout, 3, false);
        String states = AsynRestClient.retrieveStateUrl, areas = AsynRestClient.retrieveAreaUrl,
                models = AsynRestClient.retrieveVehicleModelUrl;
        // This answer holds no "states", "areas" or "data".
        AsynRestClient.retrieveStateUrl = AsynRestClient.retrieveAreaUrl = AsynRestClient.retrieveVehicleModelUrl =
                AsynRestClient.webserviceUrl + "rtvparms";
        try {
            // These reloads get an answer they cannot parse, so the dependent lists fall back to
            // ALL.
            pick(a.vehicleBrandLayout, 1, true);
            pick(a.stateLayout, 1, true);
            assertEquals("ALL", a.areaTextView.getText().toString());
            // Row 0 is MALAYSIA; its states reload fails to parse as well.
            pick(a.countryLayout, 0, true);
        } finally {
            AsynRestClient.retrieveStateUrl = states;
            AsynRestClient.retrieveAreaUrl = areas;
            AsynRestClient.retrieveVehicleModelUrl = models;
        }
        // The brand keeps the label TOYOTA; its models, the states and the areas are back to ALL.
        assertEquals(Arrays.asList("MALAYSIA", "ALL", "ALL", "ALL", "ALL", "TOYOTA", "ALL", "ALL", "ALL"), labels(a));
        // Only the country and the brand send ids, both "1"; every filter at ALL sends an empty
        // string.
        assertEquals(Arrays.asList("", "1", "", "", "", "", "1", "", "", ""), extras(search(a)));
    }

    @Test
    public void anOptionWithTheLettersNullInAWordShowsInItsPickList() throws Exception {
        // Business type names are shown upper-cased; a word that merely contains the letters
        // "null" must still be listed as text.
        AppTesting.withText("businesstype", "name", 2, "Annulled Traders",
                () -> assertEquals("ANNULLED TRADERS", dialog(open().businessTypeLayout).get(3)));
    }

    /** HomeActivity opens the search form with a bare intent from its search bar. */
    private static Intent homeIntent() {
        return new Intent(AppTesting.app(), SearchCompanyActivity.class);
    }

    private static SearchCompanyActivity open() {
        SearchCompanyActivity a = AppTesting.buildActivity(SearchCompanyActivity.class, homeIntent());
        // The country label is filled and the latest dialog, the progress dialog, is hidden only
        // once the first load has answered.
        AppTesting.waitFor(() -> a.countryTextView.length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    /** The labels in form order: country, state, area, business type, spare parts type, vehicle brand, model, category, product brand. */
    private static List<String> labels(SearchCompanyActivity a) {
        List<String> out = new ArrayList<>();
        for (TextView t : new TextView[]{a.countryTextView, a.stateTextView, a.areaTextView, a.businessTypeTextView,
                a.sparePartsTypeTextView, a.vehicleBrandTextView, a.vehicleModelTextView, a.mainProductTextView, a.productBrandTextView}) {
            out.add(t.getText().toString());
        }
        return out;
    }

    /** Opens the filter's pick dialog and returns its title and row texts, then closes it with its close icon. */
    private static List<String> dialog(View filter) {
        ListView list = openPicker(filter);
        // openPicker just opened this dialog, so it is the latest one.
        Dialog d = ShadowDialog.getLatestDialog();
        List<String> out = new ArrayList<>();
        out.add(((TextView) d.findViewById(R.id.title_textview)).getText().toString());
        // Only child views are read; openPicker waited until every row has one.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        // Closing with the icon keeps the choice, so reading a list does not change any filter.
        d.findViewById(R.id.close_imageview).performClick();
        return out;
    }

    private static ListView openPicker(View filter) {
        filter.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The filter's click must have opened its dialog.
        assertTrue(d.isShowing());
        // Full screen.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, d.getWindow().getAttributes().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, d.getWindow().getAttributes().height);
        ListView list = d.findViewById(R.id.list_view);
        // pick taps a row by child index, so every row must be laid out first.
        AppTesting.waitFor(() -> list.getChildCount() == list.getCount());
        return list;
    }

    /** Taps row index of the filter's dialog; reloads waits for the dependent list's answer. */
    private static void pick(View filter, int index, boolean reloads) {
        ListView list = openPicker(filter);
        Dialog d = ShadowDialog.getLatestDialog();
        // Position and id are both the row index; the activity finds the picked value from that
        // position.
        list.performItemClick(list.getChildAt(index), index, index);
        // A pick closes the dialog at once.
        assertFalse(d.isShowing());
        if (reloads) {
            // A reload shows a progress dialog, so the answer has arrived once the latest dialog
            // is that progress dialog and it is hidden.
            AppTesting.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    private static Intent search(SearchCompanyActivity a) {
        a.searchLayout.performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        // Both the button and the keyboard must open CompanyListActivity.
        assertEquals(CompanyListActivity.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    private static List<String> extras(Intent i) {
        List<String> out = new ArrayList<>();
        // Keys in form order, starting with the typed name; SearchCity carries the area's id.
        for (String key : new String[]{"SearchName", "SearchCountry", "SearchState", "SearchCity", "SearchBusinessType",
                "SearchSparepartsType", "SearchVehicleBrand", "SearchVehicleModel", "SearchMainProduct", "SearchProductBrand"}) {
            out.add(i.getStringExtra(key));
        }
        return out;
    }
}
