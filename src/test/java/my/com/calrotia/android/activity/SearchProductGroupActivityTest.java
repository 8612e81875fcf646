/*
 * Robolectric tests of a product group's search form, reached from Home's first box through the
 * group list's right navigation button. The form receives the group's id and name, loads its
 * brand, product brand and category lists, reloads models when a brand is picked, and on search
 * opens a group list filtered by the typed description and the picked ids. Failures come from
 * pointing AsynRestClient's static addresses at an unknown op code or at an answer without "data",
 * restored in finally, and from cutting the network. The helpers wait until the pick lists have
 * arrived and read the results list's rows.
 */
package my.com.calrotia.android.activity;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
import static org.robolectric.Shadows.shadowOf;

/** A product group's search form, opened by the group list's right navigation button. */
@RunWith(RobolectricTestRunner.class)
public class SearchProductGroupActivityTest {

    /**
     * Snackbar texts, matched in full.
     */
    private static final String NO_INTERNET = "No internet connection. Please check your network and try again.";
    private static final String GENERIC = "Something went wrong. Please try again later.";

    @Before
    public void setUp() {
        AppTesting.server();
        AppTesting.grantAll();
    }

    @Test
    public void rightButtonOpensTheGroupsFormWithItsListsModelsAndReset() {
        ProductGroupListActivity list = groupList();
        list.navigationBarRightButton.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The button passes the open group's id and name, which the form shows as its title.
        assertEquals("1", intent.getStringExtra("ProductGroupId"));
        assertEquals("Popular Parts", intent.getStringExtra("ProductGroupName"));
        SearchProductGroupActivity form = loaded(AppTesting.buildActivity(SearchProductGroupActivity.class, intent));

        assertEquals("Popular Parts", AppTesting.textOf(form.productGroupTextView));
        assertEquals(Arrays.asList("ALL", "TOYOTA", "HONDA", "NISSAN", "PERODUA"), AppTesting.pickerOptions(form.vehicleBrandLayout));
        // The models stay at ALL alone until a brand is picked.
        assertEquals(Arrays.asList("ALL"), AppTesting.pickerOptions(form.vehicleModelLayout));
        assertEquals(Arrays.asList("ALL", "BOSCH", "DENSO", "NGK", "BREMBO", "KYB"), AppTesting.pickerOptions(form.productBrandLayout));
        assertEquals(Arrays.asList("ALL", "ENGINE PARTS", "BRAKE SYSTEM", "SUSPENSION", "ELECTRICAL", "FILTERS"),
                AppTesting.pickerOptions(form.mainProductLayout));

        AppTesting.pickOption(form.vehicleBrandLayout, "PERODUA");
        // The name list holds the names as sent, "Myvi", while the picker shows them upper-cased.
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Myvi"));
        assertEquals(Arrays.asList("ALL", "MYVI", "AXIA"), AppTesting.pickerOptions(form.vehicleModelLayout));
        AppTesting.pickOption(form.vehicleModelLayout, "AXIA");
        AppTesting.pickOption(form.vehicleBrandLayout, "HONDA");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Civic"));
        // A new brand puts the model label back to ALL, so a model of the old brand is never kept.
        assertEquals("ALL", AppTesting.textOf(form.vehicleModelTextView));
        AppTesting.pickOption(form.vehicleModelLayout, "CITY");
        AppTesting.pickOption(form.productBrandLayout, "DENSO");
        AppTesting.pickOption(form.mainProductLayout, "ENGINE PARTS");
        form.descriptionEditText.setText("hose");
        // fields reads description, brand, model, product brand and category, in that order.
        assertEquals(Arrays.asList("hose", "HONDA", "CITY", "DENSO", "ENGINE PARTS"), fields(form));

        form.resetLayout.performClick();
        // Reset clears the description and puts every pick list back to ALL.
        assertEquals(Arrays.asList("", "ALL", "ALL", "ALL", "ALL"), fields(form));
    }

    @Test
    public void searchListsOnlyTheGroupsProductsMatchingTheFilters() {
        ProductGroupListActivity list = groupList();
        list.navigationBarRightButton.performClick();
        // Built from the intent the right button started, so the form carries the group's id.
        SearchProductGroupActivity form = loaded(AppTesting.buildStartedActivity(list, SearchProductGroupActivity.class));

        AppTesting.pickOption(form.vehicleBrandLayout, "HONDA");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Civic"));
        AppTesting.pickOption(form.productBrandLayout, "BREMBO");
        form.searchLayout.performClick();
        // Brake Pad Front Ceramic is a Honda Brembo part too, but not in this group.
        assertEquals(Arrays.asList("Popular Parts", "Brake Pad Rear", "Honda", "City", "Brembo"), AppTesting.texts(results(form)));

        AppTesting.pickOption(form.productBrandLayout, "DENSO");
        form.searchLayout.performClick();
        // Only the product brand changed; HONDA still filters, so both DENSO parts are Honda
        // parts.
        assertEquals(Arrays.asList("Radiator Hose Upper", "Ignition Coil"), descriptions(results(form)));

        AppTesting.pickOption(form.vehicleModelLayout, "CIVIC");
        form.searchLayout.performClick();
        // Adding the CIVIC model narrows the two DENSO parts to one.
        assertEquals(Arrays.asList("Ignition Coil"), descriptions(results(form)));

        form.resetLayout.performClick();
        // After reset only the description and the category filter, matching both filters.
        form.descriptionEditText.setText("filter");
        AppTesting.pickOption(form.mainProductLayout, "FILTERS");
        form.searchLayout.performClick();
        assertEquals(Arrays.asList("Oil Filter", "Air Filter"), descriptions(results(form)));

        form.descriptionEditText.setText("oil");
        AppTesting.pickOption(form.mainProductLayout, "ENGINE PARTS");
        form.searchLayout.performClick();
        ProductGroupListActivity none = results(form);
        // No part matches, so the list shows its title and the no-result text and no rows.
        assertEquals(Arrays.asList("Popular Parts", "No result found"), AppTesting.texts(none));
    }

    @Test
    public void failedRequestsShowTheGenericErrorAndNoNetworkSaysSo() {
        ProductGroupListActivity list = groupList();
        list.navigationBarRightButton.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        SearchProductGroupActivity form = loaded(AppTesting.buildActivity(SearchProductGroupActivity.class, intent));

        // Saved so finally can restore both addresses even if an assertion fails.
        String params = AsynRestClient.retrieveParamUrl, models = AsynRestClient.retrieveVehicleModelUrl;
        try {
            AsynRestClient.retrieveVehicleModelUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            AppTesting.pickOption(form.vehicleBrandLayout, "NISSAN");
            AppTesting.waitForText(form, GENERIC);
            // A failed model load leaves the models at ALL alone.
            assertEquals(Arrays.asList("ALL"), AppTesting.pickerOptions(form.vehicleModelLayout));

            AsynRestClient.retrieveParamUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            // The same intent builds a fresh form whose first load now fails, leaving its lists at
            // ALL.
            SearchProductGroupActivity failed = AppTesting.buildActivity(SearchProductGroupActivity.class, intent);
            AppTesting.waitForText(failed, GENERIC);
            assertEquals(Arrays.asList("ALL"), AppTesting.pickerOptions(failed.productBrandLayout));
        } finally {
            AsynRestClient.retrieveParamUrl = params;
            AsynRestClient.retrieveVehicleModelUrl = models;
        }

        // The network stays cut for the rest of this test, since nothing restores it here.
        AppTesting.noNetwork();
        SearchProductGroupActivity offline = AppTesting.buildActivity(SearchProductGroupActivity.class, intent);
        AppTesting.waitForText(offline, NO_INTERNET);
        assertEquals(Arrays.asList("ALL"), AppTesting.pickerOptions(offline.vehicleBrandLayout));
        // After five seconds the snackbar has gone, so the next waitForText only succeeds on a new
        // message.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(AppTesting.texts(offline).contains(NO_INTERNET));
        // Even picking ALL starts a model reload, which reports no internet again.
        AppTesting.pickOption(offline.vehicleBrandLayout, "ALL");
        AppTesting.waitForText(offline, NO_INTERNET);
    }

    @Test
    public void aModelListThatFailsToParseLeavesTheSearchOnAllModels() {
        ProductGroupListActivity list = groupList();
        list.navigationBarRightButton.performClick();
        SearchProductGroupActivity form = loaded(AppTesting.buildStartedActivity(list, SearchProductGroupActivity.class));
        AppTesting.pickOption(form.vehicleBrandLayout, "TOYOTA");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Vios"));
        AppTesting.pickOption(form.vehicleModelLayout, "VIOS");

        String models = AsynRestClient.retrieveVehicleModelUrl;
        try {
            // An answer without "data", which the model list cannot parse.
            AsynRestClient.retrieveVehicleModelUrl = AsynRestClient.retrieveStateUrl;
            AppTesting.pickOption(form.vehicleBrandLayout, "NISSAN");
            // Waits for every pending answer, so the failed reload has been handled before the
            // checks.
            AppTesting.waitForAllAnswers();
        } finally {
            AsynRestClient.retrieveVehicleModelUrl = models;
        }
        assertEquals("ALL", AppTesting.textOf(form.vehicleModelTextView));
        form.searchLayout.performClick();
        Intent intent = shadowOf(form).getNextStartedActivity();
        // NISSAN is sent as brand id "3"; the model, back at ALL, is sent as an empty string.
        assertEquals("3", intent.getStringExtra("SearchVehicleBrand"));
        assertEquals("", intent.getStringExtra("SearchVehicleModel"));
    }

    @Test
    public void namesWithTheLettersNullInAWordShowAsTheyAre() throws Exception {
        // Product brand names containing the letters "null" in a word must still be listed,
        // upper-cased like the rest.
        AppTesting.withText("productbrand", "name", 3, "Annulled NGK", () -> assertEquals(Arrays.asList("ALL", "BOSCH", "DENSO",
                "ANNULLED NGK", "BREMBO", "KYB"), AppTesting.pickerOptions(form().productBrandLayout)));
        // The same holds for a model name, which is only loaded after its brand PERODUA is picked.
        AppTesting.withText("vehiclemodel", "name", 9, "Annulled Myvi", () -> {
            SearchProductGroupActivity form = form();
            AppTesting.pickOption(form.vehicleBrandLayout, "PERODUA");
            AppTesting.waitForAllAnswers();
            assertEquals(Arrays.asList("ALL", "ANNULLED MYVI", "AXIA"), AppTesting.pickerOptions(form.vehicleModelLayout));
        });
    }

    // ---------------------------------------------------------------- helpers

    /** Home's first box (Popular Parts) and the list it opens. */
    private static ProductGroupListActivity groupList() {
        HomeActivity home = AppTesting.openHomeOnceProductGroupsLoaded();
        home.box1ImageView.performClick();
        ProductGroupListActivity list = AppTesting.buildStartedActivity(home, ProductGroupListActivity.class);
        // Waits for the group's rows, so the right button acts on a loaded list.
        AppTesting.waitFor(() -> list.listView.getCount() > 0);
        return list;
    }

    /** The group list's search form, once its pick lists have arrived. */
    private static SearchProductGroupActivity form() {
        ProductGroupListActivity list = groupList();
        list.navigationBarRightButton.performClick();
        return loaded(AppTesting.buildStartedActivity(list, SearchProductGroupActivity.class));
    }

    private static SearchProductGroupActivity loaded(SearchProductGroupActivity form) {
        // The category list always holds ALL, so more than one entry means the answer has arrived.
        AppTesting.waitFor(() -> form.mainProductNameList.size() > 1);
        return form;
    }

    private static ProductGroupListActivity results(SearchProductGroupActivity form) {
        ProductGroupListActivity list = AppTesting.buildStartedActivity(form, ProductGroupListActivity.class);
        // The results are ready once rows or the no-result text show.
        AppTesting.waitForRowsOrNoResult(list, list.listView);
        return list;
    }

    private static List<String> descriptions(ProductGroupListActivity list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.listView.getCount(); i++) {
            // getView with no view to reuse builds every row, not only those on screen, so the
            // list includes rows beyond the visible area.
            View row = list.listView.getAdapter().getView(i, null, list.listView);
            out.add(AppTesting.textOf(row, R.id.description_textview));
        }
        return out;
    }

    private static List<String> fields(SearchProductGroupActivity form) {
        return Arrays.asList(AppTesting.textOf(form.descriptionEditText), AppTesting.textOf(form.vehicleBrandTextView),
                AppTesting.textOf(form.vehicleModelTextView), AppTesting.textOf(form.productBrandTextView),
                AppTesting.textOf(form.mainProductTextView));
    }
}
