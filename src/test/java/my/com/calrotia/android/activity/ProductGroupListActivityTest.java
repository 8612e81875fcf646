/*
 * Robolectric tests that open ProductGroupListActivity from Home's product-group boxes. They check
 * the title and rows, paging on drag to the bottom, pull to refresh, an empty group, the timed
 * advertisement slider, a row opening the product detail, and failure texts. Each test first loads
 * Home with its slider and product groups, then taps a box and builds the activity Home started.
 * loaded waits until the list has rows or shows its no-result text.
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
import my.com.calrotia.android.R;
import my.com.calrotia.android.data.AsynRestClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A product group's list, opened by a product-group box on Home. */
@RunWith(RobolectricTestRunner.class)
public class ProductGroupListActivityTest {

    /**
     * Exact texts matched literally by waitForText.
     */
    private static final String NO_INTERNET = "No internet connection. Please check your network and try again.";
    private static final String GENERIC = "Something went wrong. Please try again later.";

    @Before
    public void setUp() {
        AppTesting.server();
        AppTesting.grantAll();
    }

    @Test
    public void homeBoxOpensItsGroupTitledWithItsNameShowingItsProducts() {
        HomeActivity home = AppTesting.openHomeOnceSliderAndProductGroupsLoaded();
        // Box 2 is the "Brake Parts" group, whose name becomes the navigation bar title.
        home.box2ImageView.performClick();
        ProductGroupListActivity list = loaded(AppTesting.buildStartedActivity(home, ProductGroupListActivity.class));
        assertEquals("Brake Parts", AppTesting.textOf(list, R.id.navigation_bar_title));
        // Each row reads as picture file, description, vehicle brand, model and product brand, in
        // list order.
        assertEquals(Arrays.asList(
                Arrays.asList("p1_1.png", "Brake Pad Front", "Toyota", "Corolla", "Brembo"),
                Arrays.asList("p2_2.png", "Brake Disc Rear", "Toyota", "Hilux", "Brembo"),
                Arrays.asList("p14_1.png", "Brake Pad Rear", "Honda", "City", "Brembo"),
                Arrays.asList("p21_1.png", "Brake Pad Front Ceramic", "Honda", "Civic", "Brembo"),
                Arrays.asList("p22_1.png", "Brake Fluid DOT4", "Honda", "City", "Bosch")), AppTesting.productRows(list.listView));
    }

    @Test
    public void listPagesAtTheBottomRefreshesOnPullAndAnEmptyGroupShowsNoResult() {
        HomeActivity home = AppTesting.openHomeOnceSliderAndProductGroupsLoaded();
        home.box1ImageView.performClick();
        ProductGroupListActivity list = loaded(AppTesting.buildStartedActivity(home, ProductGroupListActivity.class));
        // The first page holds 10 rows; one drag to the bottom loads the rest, 10 + 4 = 14.
        assertEquals(10, list.listView.getCount());
        AppTesting.dragToBottom(list.listView);
        AppTesting.waitFor(() -> list.listView.getCount() == 14);
        assertEquals("Brake Pad Rear", AppTesting.productRows(list.listView).get(13).get(1));
        AppTesting.dragToBottom(list.listView);
        // A further drag finds nothing more, and recordPage goes to -1 to mark the end.
        AppTesting.waitFor(() -> list.recordPage == -1);
        AppTesting.dragToBottom(list.listView);
        // Once the end is marked, a drag only ends the refresh: the count stays 14, and because
        // the list is not empty the no-result text stays hidden.
        AppTesting.waitFor(() -> !AppTesting.isRefreshing(list));
        assertEquals(14, list.listView.getCount());
        assertFalse(AppTesting.texts(list).contains("No result found"));

        // Pull to refresh goes back to the first page and replaces the rows: 10, not 14 + 10.
        AppTesting.pullToRefreshByListener(list);
        AppTesting.waitFor(() -> list.listView.getCount() == 10);
        AppTesting.dragToBottom(list.listView);
        AppTesting.waitFor(() -> list.listView.getCount() == 14);

        // Box 12 is "Lighting", a group with no products, so only its title and the no-result text
        // are on screen.
        home.box12ImageView.performClick();
        ProductGroupListActivity empty = loaded(AppTesting.buildStartedActivity(home, ProductGroupListActivity.class));
        assertEquals(Arrays.asList("Lighting", "No result found"), AppTesting.texts(empty));
        assertEquals(0, empty.listView.getCount());
    }

    @Test
    public void advertisementSliderRunsOverHomesSliderEntries() {
        HomeActivity home = AppTesting.openHomeOnceSliderAndProductGroupsLoaded();
        home.box3ImageView.performClick();
        ProductGroupListActivity list = loaded(AppTesting.buildStartedActivity(home, ProductGroupListActivity.class));
        assertEquals(3, list.pager.getAdapter().getCount());
        // The slider has as many pages as HomeActivity's static slider1CompanyIdList, which Home
        // filled while loading.
        assertEquals(HomeActivity.slider1CompanyIdList.size(), list.pager.getAdapter().getCount());
        assertEquals(AsynRestClient.sliderImagePath + "slider1_small.png", AppTesting.sliderImage(list, 0));
        // Each 5 seconds on the main looper moves the slider one page on: 0, then 1, then 2, each
        // with its own small slider image.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, list.pager.getCurrentItem());
        assertEquals(AsynRestClient.sliderImagePath + "slider2_small.png", AppTesting.sliderImage(list, 1));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(2, list.pager.getCurrentItem());
        assertEquals(AsynRestClient.sliderImagePath + "slider3_small.png", AppTesting.sliderImage(list, 2));
    }

    @Test
    public void rowOpensThatProductsDetailWithIgnore() {
        HomeActivity home = AppTesting.openHomeOnceSliderAndProductGroupsLoaded();
        home.box2ImageView.performClick();
        ProductGroupListActivity list = loaded(AppTesting.buildStartedActivity(home, ProductGroupListActivity.class));
        list.listView.performItemClick(list.listView.getChildAt(1), 1, 1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("ProductId"));
        // The default is false, so the row must set "Ignore" to true; row 1 carries product "2".
        assertTrue(intent.getBooleanExtra("Ignore", false));
        ProductDetailActivity detail = AppTesting.buildActivity(ProductDetailActivity.class, intent);
        AppTesting.waitFor(() -> detail.findViewById(R.id.description_textview) != null);
        assertEquals("Brake Disc Rear", AppTesting.textOf(detail, R.id.description_textview));
    }

    @Test
    public void failedListShowsTheGenericErrorAndNoNetworkSaysSo() {
        HomeActivity home = AppTesting.openHomeOnceSliderAndProductGroupsLoaded();
        home.box4ImageView.performClick();
        // The intent Home started is kept so the failing and the offline screens open the same
        // group.
        Intent intent = shadowOf(home).getNextStartedActivity();

        // Saved and restored in finally because the static address is shared with later tests.
        String detail = AsynRestClient.retrieveProductGroupDetailUrl;
        try {
            AsynRestClient.retrieveProductGroupDetailUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            ProductGroupListActivity failed = AppTesting.buildActivity(ProductGroupListActivity.class, intent);
            AppTesting.waitForText(failed, GENERIC);
            assertEquals(0, failed.listView.getCount());
            // After the failure the refresh indicator must stop, not spin on.
            assertFalse(AppTesting.isRefreshing(failed));
        } finally {
            AsynRestClient.retrieveProductGroupDetailUrl = detail;
        }

        AppTesting.noNetwork();
        ProductGroupListActivity offline = AppTesting.buildActivity(ProductGroupListActivity.class, intent);
        AppTesting.waitForText(offline, NO_INTERNET);
        // Even offline the title comes from the intent: box 4 is "Engine Parts".
        assertEquals("Engine Parts", AppTesting.textOf(offline, R.id.navigation_bar_title));
        assertEquals(0, offline.listView.getCount());
    }

    @Test
    public void aPageThatFailedIsAskedForAgainOnlyOnceTheLoadingPageIsInAndAnOfflinePullStops() {
        HomeActivity home = AppTesting.openHomeOnceSliderAndProductGroupsLoaded();
        home.box1ImageView.performClick();
        ProductGroupListActivity list = loaded(AppTesting.buildStartedActivity(home, ProductGroupListActivity.class));
        // Passes the field name of the address to break, the full row count 14 and a way to read
        // recordPage to the shared retry checks.
        AppTesting.failedAndOfflinePagesAreAskedForAgain(list, list.listView, "retrieveProductGroupDetailUrl", 14, () -> list.recordPage);
    }

    // ---------------------------------------------------------------- helpers

    private static ProductGroupListActivity loaded(ProductGroupListActivity list) {
        // Returns only once the first load has ended, whether it gave rows or no result.
        AppTesting.waitForRowsOrNoResult(list, list.listView);
        return list;
    }
}
