/*
 * Tests the spare-parts result list that the search form's Search button opens. Each test first
 * opens the form from Home once Home's slider and product groups have loaded. It then sets
 * filters, clicks Search and builds the list from the intent the form started, waiting for rows or
 * the no-result text. The cases cover filtering, paging by dragging to the bottom until an empty
 * page sets recordPage to -1, pull-to-refresh starting over at page one, the advert slider and the
 * failing and offline states. The search URL is swapped only inside a try block and restored in
 * finally, because other tests read the same static field.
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

/** The spare-parts result list, opened by the search form's Search button. */
@RunWith(RobolectricTestRunner.class)
public class SparePartsListActivityTest {

    /**
     * Whole-string copies of the app's messages, compared against the texts shown on screen.
     */
    private static final String NO_INTERNET = "No internet connection. Please check your network and try again.";
    private static final String GENERIC = "Something went wrong. Please try again later.";

    @Before
    public void setUp() {
        AppTesting.server();
        AppTesting.grantAll();
    }

    @Test
    public void searchListsOnlyProductsMatchingTheDescriptionAndEveryFilter() {
        SearchSparePartsActivity form = openForm();
        form.descriptionEditText.setText("brake");
        // The filters combine: the description "brake" plus HONDA and BREMBO give two rows, one
        // per Honda model.
        AppTesting.pickOption(form.vehicleBrandLayout, "HONDA");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Civic"));
        AppTesting.pickOption(form.productBrandLayout, "BREMBO");
        form.searchLayout.performClick();
        // Each row is image file, description, vehicle brand, model and product brand.
        assertEquals(Arrays.asList(
                        Arrays.asList("p14_1.png", "Brake Pad Rear", "Honda", "City", "Brembo"),
                        Arrays.asList("p21_1.png", "Brake Pad Front Ceramic", "Honda", "Civic", "Brembo")),
                AppTesting.productRows(results(form).listView));

        // Adding the CIVIC model drops the City row and leaves one result.
        AppTesting.pickOption(form.vehicleModelLayout, "CIVIC");
        form.searchLayout.performClick();
        assertEquals(Arrays.asList(Arrays.asList("p21_1.png", "Brake Pad Front Ceramic", "Honda", "Civic", "Brembo")),
                AppTesting.productRows(results(form).listView));

        // Reset also clears the description, so the FILTERS search below is not narrowed to
        // "brake".
        form.resetLayout.performClick();
        AppTesting.pickOption(form.mainProductLayout, "FILTERS");
        form.searchLayout.performClick();
        assertEquals(Arrays.asList("Oil Filter", "Air Filter", "Cabin Filter"), AppTesting.productDescriptions(results(form).listView));

        AppTesting.pickOption(form.mainProductLayout, "ALL");
        AppTesting.pickOption(form.stateLayout, "SELANGOR");
        AppTesting.waitFor(() -> form.areaNameList.contains("Petaling Jaya"));
        AppTesting.pickOption(form.areaLayout, "PETALING JAYA");
        form.searchLayout.performClick();
        // Petaling Jaya alone yields these two products.
        assertEquals(Arrays.asList("Brake Pad Front Ceramic", "Brake Fluid DOT4"), AppTesting.productDescriptions(results(form).listView));

        // Choosing JOHOR puts the area back to ALL, so the search covers all of Johor.
        AppTesting.pickOption(form.stateLayout, "JOHOR");
        AppTesting.waitFor(() -> form.areaNameList.contains("Batu Pahat"));
        form.searchLayout.performClick();
        assertEquals(Arrays.asList("Battery 55D23L", "Coil Spring Front"), AppTesting.productDescriptions(results(form).listView));

        // SINGAPORE puts state and area back to ALL, and only one product matches the whole
        // country.
        AppTesting.pickOption(form.countryLayout, "SINGAPORE");
        AppTesting.waitFor(() -> form.stateNameList.contains("Central"));
        form.searchLayout.performClick();
        assertEquals(Arrays.asList("Oil Filter Premium"), AppTesting.productDescriptions(results(form).listView));
    }

    @Test
    public void listPagesAtTheBottomUntilAnEmptyPageAndAPullStartsAgain() {
        SparePartsListActivity list = searchAll();
        // The first page holds ten rows.
        assertEquals(10, list.listView.getCount());

        AppTesting.dragToBottom(list.listView);
        AppTesting.waitFor(() -> list.listView.getCount() == 20);
        AppTesting.dragToBottom(list.listView);
        // The third page adds a single row, 21 in all, and row 20 is the last one.
        AppTesting.waitFor(() -> list.listView.getCount() == 21);
        assertEquals("Brake Fluid DOT4", AppTesting.productDescriptions(list.listView).get(20));
        AppTesting.dragToBottom(list.listView);
        // A page with no rows sets recordPage to -1, which ends paging.
        AppTesting.waitFor(() -> list.recordPage == -1);
        AppTesting.dragToBottom(list.listView);
        // A further drag after the end must not add rows or show "No result found" for a list that
        // has rows.
        AppTesting.waitFor(() -> !AppTesting.isRefreshing(list));
        assertEquals(-1, list.recordPage);
        assertEquals(21, list.listView.getCount());
        assertFalse(AppTesting.texts(list).contains("No result found"));

        AppTesting.pullToRefreshByListener(list);
        // A pull starts again from the first page, so the count falls back to ten and paging works
        // once more.
        AppTesting.waitFor(() -> list.listView.getCount() == 10);
        assertEquals("Brake Pad Front", AppTesting.productDescriptions(list.listView).get(0));
        AppTesting.dragToBottom(list.listView);
        AppTesting.waitFor(() -> list.listView.getCount() == 20);
    }

    @Test
    public void nothingMatchingShowsTheNoResultText() {
        SearchSparePartsActivity form = openForm();
        form.descriptionEditText.setText("no such part");
        form.searchLayout.performClick();
        SparePartsListActivity list = AppTesting.buildStartedActivity(form, SparePartsListActivity.class);
        // A description nothing matches leaves the list empty and shows the no-result text
        // instead.
        AppTesting.waitForText(list, "No result found");
        assertEquals(0, list.listView.getCount());
    }

    @Test
    public void advertisementSliderRunsOverHomesSliderEntries() {
        SparePartsListActivity list = searchAll();
        // The pager's page count equals the size of HomeActivity's static slider list, which
        // openForm waits for Home to fill.
        assertEquals(HomeActivity.slider1CompanyIdList.size(), list.pager.getAdapter().getCount());
        assertEquals(3, list.pager.getAdapter().getCount());
        assertEquals(0, list.pager.getCurrentItem());
        assertEquals(AsynRestClient.sliderImagePath + "slider1_small.png", AppTesting.sliderImage(list, 0));

        // The slider moves on one page for each five seconds of main-looper time.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, list.pager.getCurrentItem());
        assertEquals(AsynRestClient.sliderImagePath + "slider2_small.png", AppTesting.sliderImage(list, 1));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(2, list.pager.getCurrentItem());
        assertEquals(AsynRestClient.sliderImagePath + "slider3_small.png", AppTesting.sliderImage(list, 2));
    }

    @Test
    public void failedSearchShowsTheGenericErrorAndNoNetworkSaysSo() {
        SearchSparePartsActivity form = openForm();
        form.searchLayout.performClick();
        // The Search intent is kept so each failing list below is built from the same query.
        Intent intent = shadowOf(form).getNextStartedActivity();

        String search = AsynRestClient.searchSparePartsUrl;
        try {
            AsynRestClient.searchSparePartsUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            SparePartsListActivity failed = AppTesting.buildActivity(SparePartsListActivity.class, intent);
            AppTesting.waitForText(failed, GENERIC);
            assertEquals(0, failed.listView.getCount());
            // After a failed first page the list must not be left showing its refresh indicator.
            assertFalse(AppTesting.isRefreshing(failed));
        } finally {
            AsynRestClient.searchSparePartsUrl = search;
        }

        // The search URL is restored before this point, so the no-internet message comes only from
        // the missing network.
        AppTesting.noNetwork();
        SparePartsListActivity offline = AppTesting.buildActivity(SparePartsListActivity.class, intent);
        AppTesting.waitForText(offline, NO_INTERNET);
        assertEquals(0, offline.listView.getCount());
    }

    @Test
    public void aPageThatFailedIsAskedForAgainOnlyOnceTheLoadingPageIsInAndAnOfflinePullStops() {
        SparePartsListActivity list = searchAll();
        // A failed page and an offline pull are checked against searchSparePartsUrl, starting from
        // the second page at row 20.
        AppTesting.failedAndOfflinePagesAreAskedForAgain(list, list.listView, "searchSparePartsUrl", 20, () -> list.recordPage);
    }

    @Test
    public void aDescriptionWithTheLettersNullInAWordShowsAsItIs() throws Exception {
        // "Annulled" holds the letters "null" inside a word, and the row must still show the whole
        // description unchanged.
        AppTesting.withText("product", "description", 1, "Annulled Brake Pad", () -> assertEquals(Arrays.asList("Annulled Brake Pad"),
                AppTesting.productDescriptions(AppTesting.openSparePartsResults("annulled").listView)));
    }

    // ---------------------------------------------------------------- helpers

    /** Home's spare-parts button once Home has its slider and product groups, then the form once its pick lists have arrived. */
    private static SearchSparePartsActivity openForm() {
        return AppTesting.openSparePartsSearchForm(AppTesting.openHomeOnceSliderAndProductGroupsLoaded());
    }

    /** The list the form's Search button opened, once its first page has arrived. */
    private static SparePartsListActivity results(SearchSparePartsActivity form) {
        // Builds the list from the intent the form started most recently, so call it once after
        // each Search click.
        SparePartsListActivity list = AppTesting.buildStartedActivity(form, SparePartsListActivity.class);
        AppTesting.waitForRowsOrNoResult(list, list.listView);
        return list;
    }

    /** A search with no filter but the form's default country. */
    private static SparePartsListActivity searchAll() {
        // Search is clicked with no filter set, so only the form's default country narrows the
        // results.
        SearchSparePartsActivity form = openForm();
        form.searchLayout.performClick();
        return results(form);
    }
}
