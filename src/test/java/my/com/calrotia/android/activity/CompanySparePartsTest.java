/*
 * Robolectric tests for a company's spare-parts search form and the result list that its Search
 * button opens. Each test runs against the local test server and opens the form through AppTesting
 * with a company id. It then clicks the form's controls and uses the results helper to build the
 * list from the form's next started intent. The tests cover the pick lists, combined filters,
 * reset, paging, pull-to-refresh, an empty result, and the generic-error and no-internet paths.
 * Tests that point AsynRestClient's static addresses at a failing opcode save them first and put
 * them back in finally, so the changed addresses do not outlive the test.
 */
package my.com.calrotia.android.activity;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import my.com.calrotia.android.AppTesting;
import my.com.calrotia.android.data.AsynRestClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * A company's spare parts: SearchCompanySparePartsActivity, opened by the company detail screen's
 * right button, and the CompanySparePartsListActivity its Search button opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanySparePartsTest {

    /**
     * The exact texts the screens show; tests look for them among the activity's visible texts.
     */
    private static final String NO_INTERNET = "No internet connection. Please check your network and try again.";
    private static final String GENERIC = "Something went wrong. Please try again later.";

    /**
     * Runs before every test, so each one starts with the test server prepared and every
     * permission granted.
     */
    @Before
    public void setUp() {
        AppTesting.server();
        AppTesting.grantAll();
    }

    @Test
    public void companySearchShowsTheCompanyAndListsOnlyItsMatchingProducts() {
        // The company id goes in as a string. The form loads the company name and all three pick
        // lists from the server before these asserts.
        SearchCompanySparePartsActivity form = AppTesting.openCompanySparePartsSearchForm("1");
        assertEquals("Alpha Auto Parts Sdn Bhd", form.companyNameTextView.getText().toString());
        // Each pick list starts with ALL and shows the names upper-cased.
        assertEquals(Arrays.asList("ALL", "TOYOTA", "HONDA", "NISSAN", "PERODUA"), AppTesting.pickerOptions(form.vehicleBrandLayout));
        assertEquals(Arrays.asList("ALL", "BOSCH", "DENSO", "NGK", "BREMBO", "KYB"), AppTesting.pickerOptions(form.productBrandLayout));
        assertEquals(Arrays.asList("ALL", "ENGINE PARTS", "BRAKE SYSTEM", "SUSPENSION", "ELECTRICAL", "FILTERS"),
                AppTesting.pickerOptions(form.mainProductLayout));

        // Picking a brand fetches its models asynchronously. The wait checks the mixed-case name
        // kept in vehicleModelNameList, while the picker below shows it upper-cased.
        AppTesting.pickOption(form.vehicleBrandLayout, "TOYOTA");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Corolla"));
        assertEquals(Arrays.asList("ALL", "COROLLA", "HILUX", "VIOS"), AppTesting.pickerOptions(form.vehicleModelLayout));
        AppTesting.pickOption(form.vehicleModelLayout, "COROLLA");
        form.searchLayout.performClick();
        // Company 1's Toyota Corolla parts; those of companies 3 and 15 are left out.
        assertEquals(Arrays.asList(
                Arrays.asList("p1_1.png", "Brake Pad Front", "Toyota", "Corolla", "Brembo"),
                Arrays.asList("p3_1.png", "Oil Filter", "Toyota", "Corolla", "Bosch"),
                Arrays.asList("p9_1.png", "Timing Belt Kit", "Toyota", "Corolla", "Bosch")), AppTesting.productRows(results(form).listView));

        // These filters narrow the search together with the Toyota and Corolla picks still set,
        // leaving a single row.
        form.descriptionEditText.setText("filter");
        AppTesting.pickOption(form.productBrandLayout, "BOSCH");
        AppTesting.pickOption(form.mainProductLayout, "FILTERS");
        form.searchLayout.performClick();
        assertEquals(Arrays.asList("Oil Filter"), AppTesting.productDescriptions(results(form).listView));

        // Reset empties the description and sets all four pickers back to ALL.
        form.resetLayout.performClick();
        assertEquals(Arrays.asList("", "ALL", "ALL", "ALL", "ALL"), Arrays.asList(form.descriptionEditText.getText().toString(),
                form.vehicleBrandTextView.getText().toString(), form.vehicleModelTextView.getText().toString(),
                form.productBrandTextView.getText().toString(), form.mainProductTextView.getText().toString()));
        // With only the description set, both filter rows match across all brands, in the order
        // asserted.
        form.descriptionEditText.setText("filter");
        form.searchLayout.performClick();
        assertEquals(Arrays.asList("Oil Filter", "Air Filter"), AppTesting.productDescriptions(results(form).listView));
    }

    @Test
    public void companyListPagesAtTheBottomRefreshesOnPullAndShowsNoResult() {
        // The first page holds 10 rows. A drag to the bottom loads 4 more, for 14 in all. A second
        // drag finds nothing more and sets recordPage to -1 to mark the end. A pull reloads from
        // page 1, so the count drops back to 10.
        SearchCompanySparePartsActivity form = AppTesting.openCompanySparePartsSearchForm("1");
        form.searchLayout.performClick();
        CompanySparePartsListActivity list = results(form);
        assertEquals(10, list.listView.getCount());
        AppTesting.dragToBottom(list.listView);
        AppTesting.waitFor(() -> list.listView.getCount() == 14);
        AppTesting.dragToBottom(list.listView);
        AppTesting.waitFor(() -> list.recordPage == -1);
        AppTesting.pullToRefreshByListener(list);
        AppTesting.waitFor(() -> list.listView.getCount() == 10);
        assertEquals(1, list.recordPage);

        // The form still works after the list has opened. A description that matches nothing gives
        // a list with no rows that shows the no-result text.
        form.descriptionEditText.setText("battery");
        form.searchLayout.performClick();
        CompanySparePartsListActivity none = results(form);
        assertEquals(0, none.listView.getCount());
        assertEquals(true, AppTesting.texts(none).contains("No result found"));
    }

    @Test
    public void failedRequestsShowTheGenericErrorAndNoNetworkSaysSo() {
        SearchCompanySparePartsActivity form = AppTesting.openCompanySparePartsSearchForm("5");
        form.searchLayout.performClick();
        // Both intents are captured before any address is broken, so the same requests can be
        // replayed later in fresh activities.
        Intent listIntent = shadowOf(form).getNextStartedActivity();
        Intent formIntent = form.getIntent();

        // Saved so that the finally block can restore all three static addresses, even if an
        // assert fails.
        String params = AsynRestClient.retrieveParamUrl, models = AsynRestClient.retrieveVehicleModelUrl;
        String search = AsynRestClient.searchSparePartsUrl;
        try {
            // With the model address broken, picking a brand shows the generic error and the model
            // picker keeps only ALL.
            AsynRestClient.retrieveVehicleModelUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            AppTesting.pickOption(form.vehicleBrandLayout, "PERODUA");
            AppTesting.waitForText(form, GENERIC);
            assertEquals(Arrays.asList("ALL"), AppTesting.pickerOptions(form.vehicleModelLayout));

            // A fresh form built from the same intent cannot load its pick lists, so the brand
            // picker keeps only ALL.
            AsynRestClient.retrieveParamUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            SearchCompanySparePartsActivity failedForm = AppTesting.buildActivity(SearchCompanySparePartsActivity.class, formIntent);
            AppTesting.waitForText(failedForm, GENERIC);
            assertEquals(Arrays.asList("ALL"), AppTesting.pickerOptions(failedForm.vehicleBrandLayout));

            // A list built from the captured search intent reports the generic error and stays
            // empty.
            AsynRestClient.searchSparePartsUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            CompanySparePartsListActivity failedList = AppTesting.buildActivity(CompanySparePartsListActivity.class, listIntent);
            AppTesting.waitForText(failedList, GENERIC);
            assertEquals(0, failedList.listView.getCount());
        } finally {
            AsynRestClient.retrieveParamUrl = params;
            AsynRestClient.retrieveVehicleModelUrl = models;
            AsynRestClient.searchSparePartsUrl = search;
        }

        // The addresses are restored here, so only the missing network makes these requests fail.
        AppTesting.noNetwork();
        SearchCompanySparePartsActivity offlineForm = AppTesting.buildActivity(SearchCompanySparePartsActivity.class, formIntent);
        AppTesting.waitForText(offlineForm, NO_INTERNET);
        // The company name still shows offline, so the form does not need a request to show it.
        assertEquals("Epsilon Workshop", offlineForm.companyNameTextView.getText().toString());
        // After five seconds the message has gone. Picking a brand, even ALL, asks again and shows
        // the message once more.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(AppTesting.texts(offlineForm).contains(NO_INTERNET));
        AppTesting.pickOption(offlineForm.vehicleBrandLayout, "ALL");
        AppTesting.waitForText(offlineForm, NO_INTERNET);

        CompanySparePartsListActivity offlineList = AppTesting.buildActivity(CompanySparePartsListActivity.class, listIntent);
        AppTesting.waitForText(offlineList, NO_INTERNET);
        assertEquals(0, offlineList.listView.getCount());
    }

    @Test
    public void aFailedPageIsAskedForAgainAndNoOtherPageStartsWhileOneLoads() {
        SearchCompanySparePartsActivity form = AppTesting.openCompanySparePartsSearchForm("1");
        form.searchLayout.performClick();
        CompanySparePartsListActivity list = results(form);
        // The shared check breaks the named AsynRestClient field to make page loads fail. It
        // expects 14 rows in all and reads the current page through the supplier.
        AppTesting.failedAndOfflinePagesAreAskedForAgain(list, list.listView, "searchSparePartsUrl", 14, () -> list.recordPage);
    }

    @Test
    public void aModelListThatFailsToParseGoesBackToAll() {
        SearchCompanySparePartsActivity form = AppTesting.openCompanySparePartsSearchForm("1");
        AppTesting.pickOption(form.vehicleBrandLayout, "TOYOTA");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Corolla"));
        AppTesting.pickOption(form.vehicleModelLayout, "COROLLA");
        String models = AsynRestClient.retrieveVehicleModelUrl;
        // This answer holds no "data".
        AsynRestClient.retrieveVehicleModelUrl = AsynRestClient.webserviceUrl + "rtvparms";
        try {
            AppTesting.pickOption(form.vehicleBrandLayout, "HONDA");
            // Waiting for every answer makes sure the bad answer has been handled before the
            // address is restored.
            AppTesting.waitForAllAnswers();
        } finally {
            AsynRestClient.retrieveVehicleModelUrl = models;
        }
        assertEquals("ALL", form.vehicleModelTextView.getText().toString());
        form.searchLayout.performClick();
        // ALL travels as an empty string, not as the word itself.
        assertEquals("", shadowOf(form).getNextStartedActivity().getStringExtra("SearchVehicleModel"));
    }

    @Test
    public void aBrandWithTheLettersNullInAWordShowsInThePickListAndOnItsProducts() throws Exception {
        // withText runs the block with the name of row 1 of vehiclebrand set to a value that
        // contains null inside a word. The value shows upper-cased after ALL in the pick list and
        // unchanged in the vehicle-brand column, index 2, of the first product row.
        AppTesting.withText("vehiclebrand", "name", 1, "Annulled Motors", () -> {
            SearchCompanySparePartsActivity form = AppTesting.openCompanySparePartsSearchForm("1");
            assertEquals("ANNULLED MOTORS", AppTesting.pickerOptions(form.vehicleBrandLayout).get(1));
            form.searchLayout.performClick();
            assertEquals("Annulled Motors", AppTesting.productRows(results(form).listView).get(0).get(2));
        });
    }

    // ---------------------------------------------------------------- helpers

    private static CompanySparePartsListActivity results(SearchCompanySparePartsActivity form) {
        // Builds the list from the intent the form started last and waits until rows or the
        // no-result text appear. Each Search click therefore needs its own call.
        CompanySparePartsListActivity list = AppTesting.buildStartedActivity(form, CompanySparePartsListActivity.class);
        AppTesting.waitForRowsOrNoResult(list, list.listView);
        return list;
    }
}
