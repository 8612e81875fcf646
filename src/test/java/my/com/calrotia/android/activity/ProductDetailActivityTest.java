/*
 * Robolectric tests that open ProductDetailActivity from list rows and check what it shows and
 * starts. They check the extras a row passes ("ProductId", "Ignore"), every text on the
 * Information tab, and the Pictures tab pager with its hand-off to the image gallery. They also
 * cover error texts, a detail that arrives while the screen is stopped, and a product inserted
 * straight into the database. Most tests go through loaded, which waits for the item number view
 * as the sign that the detail has been filled in. page and picture dig the picture pages out of
 * the tab fragment so image file names can be compared.
 */
package my.com.calrotia.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.nostra13.universalimageloader.ImageGalleryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import my.com.calrotia.android.AppTesting;
import my.com.calrotia.android.R;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.fragment.ProductPictureFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The product detail screen, opened from a result row, with its Information and Pictures tabs. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {

    /**
     * Exact texts the screen must show; waitForText matches them literally, so a change to the
     * app's wording breaks these tests.
     */
    private static final String NO_INTERNET = "No internet connection. Please check your network and try again.";
    private static final String GENERIC = "Something went wrong. Please try again later.";

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from a fresh server and full permissions and
        // shares nothing but the static fields it restores itself.
        AppTesting.server();
        AppTesting.grantAll();
    }

    @Test
    public void globalListRowOpensTheProductWithIgnoreAndItsCompanyNameOpensThatCompany() {
        SparePartsListActivity list = AppTesting.openSparePartsResults("brake pad front");
        // Position 1 is the second row of the "brake pad front" results, which must carry product
        // "21".
        list.listView.performItemClick(list.listView.getChildAt(1), 1, 1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("21", intent.getStringExtra("ProductId"));
        // The default here is false, so this passes only if the row put "Ignore" in the intent and
        // set it to true.
        assertTrue(intent.getBooleanExtra("Ignore", false));

        // Texts are read only after loaded, because before the detail arrives the item views are
        // not there and the list would be short.
        ProductDetailActivity detail = loaded(AppTesting.buildActivity(ProductDetailActivity.class, intent));
        // The whole screen is compared in order, so adding, dropping or reordering a field fails
        // here; numeric fields without a value show "0", as Power and Cylinder Capacity do.
        assertEquals(Arrays.asList("Product Detail", "Information", "Pictures",
                "Item Number", "BP-2001", "Stock Code", "STK-2001", "Description", "Brake Pad Front Ceramic",
                "Vehicle Brand", "Honda", "Vehicle Model", "Civic", "Year", "2016-2021", "Product Brand", "Brembo",
                "Product Category", "Brake System", "OEM", "45022-TBA-A00", "Engine Code", "K20C",
                "Outer Diameter", "60", "Inner Diameter", "40", "Height", "16", "Weight", "1.3", "Width", "62",
                "Length", "155", "Power", "0", "Cylinder Capacity", "0", "Company", "Beta Brake Centre"), AppTesting.texts(detail));

        // The company name is tappable and starts CompanyDetailActivity with that product's
        // company id, "2".
        detail.findViewById(R.id.company_name_textview).performClick();
        CompanyDetailActivity company = AppTesting.buildStartedActivity(detail, CompanyDetailActivity.class);
        assertEquals("2", company.companyId);
        // The id is set at start, but the company name comes from a later request, so the test
        // waits for cdnameStr.
        AppTesting.waitFor(() -> "Beta Brake Centre".equals(company.cdnameStr));
    }

    @Test
    public void companyListRowOpensTheProductWithoutIgnore() {
        // Company "3"'s search form; tapping its search layout starts the company's list, which
        // holds three products.
        SearchCompanySparePartsActivity form = AppTesting.openCompanySparePartsSearchForm("3");
        form.searchLayout.performClick();
        CompanySparePartsListActivity list = AppTesting.buildStartedActivity(form, CompanySparePartsListActivity.class);
        AppTesting.waitFor(() -> list.listView.getCount() == 3);

        list.listView.performItemClick(list.listView.getChildAt(1), 1, 1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("16", intent.getStringExtra("ProductId"));
        // The default here is true, so this passes only if the company list sets "Ignore"
        // explicitly to false.
        assertFalse(intent.getBooleanExtra("Ignore", true));
        ProductDetailActivity detail = loaded(AppTesting.buildActivity(ProductDetailActivity.class, intent));
        assertEquals("Clutch Plate", AppTesting.textOf(detail, R.id.description_textview));
        assertEquals("Gamma Motor Trading", AppTesting.textOf(detail, R.id.company_name_textview));
    }

    @Test
    public void picturesTabPagesThroughTheImagesAndATapOpensTheGalleryThere() {
        SparePartsListActivity list = AppTesting.openSparePartsResults("brake pad front");
        list.listView.performItemClick(list.listView.getChildAt(0), 0, 0);
        ProductDetailActivity detail = loaded(AppTesting.buildStartedActivity(list, ProductDetailActivity.class));

        // Switching tabs swaps the fragment in content_frame; idling the main looper runs that
        // pending transaction before the pager is looked up.
        detail.pictureSection.performClick();
        ShadowLooper.idleMainLooper();
        ViewPager pager = detail.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // picture strips the image base path, so only file names are compared: product 1's three
        // pictures in order.
        assertEquals(Arrays.asList("p1_1.png", "p1_2.png", "p1_3.png"),
                Arrays.asList(picture(detail, 0), picture(detail, 1), picture(detail, 2)));
        assertEquals(0, pager.getCurrentItem());

        // One left swipe moves the pager from item 0 to item 1.
        AppTesting.swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        // Tapping the second picture opens the gallery with every picture as a full address and at
        // the tapped index, so the gallery shows 1 + 1 = "2 of 3".
        page(detail, 1).imageSlide.performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), intent.getComponent().getClassName());
        String base = AsynRestClient.productImagePath;
        assertArrayEquals(new String[]{base + "p1_1.png", base + "p1_2.png", base + "p1_3.png"},
                intent.getStringArrayExtra("com.nostra13.example.universalimageloader.IMAGES"));
        ImageGalleryActivity gallery = AppTesting.buildActivity(ImageGalleryActivity.class, intent);
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(Arrays.asList("2 of 3"), AppTesting.texts(gallery));

        // Going back to Information must show row 0's product again, whose item number is BP-1001.
        detail.informationSection.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("BP-1001", AppTesting.textOf(detail, R.id.item_number_textview));
    }

    @Test
    public void failedDetailShowsTheGenericErrorAndNoNetworkSaysSo() {
        SparePartsListActivity list = AppTesting.openSparePartsResults("oil filter");
        list.listView.performItemClick(list.listView.getChildAt(0), 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();

        // The detail address is a static field shared by all tests, so it is saved here and
        // restored in finally even when an assertion fails.
        String detailUrl = AsynRestClient.retrieveSparePartsDetailUrl;
        try {
            // Points the detail request at another address under the web service URL so that the
            // load fails.
            AsynRestClient.retrieveSparePartsDetailUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            ProductDetailActivity failed = AppTesting.buildActivity(ProductDetailActivity.class, intent);
            AppTesting.waitForText(failed, GENERIC);
            // A null item number view means the detail layout was never shown, only the error.
            assertEquals(null, failed.findViewById(R.id.item_number_textview));
        } finally {
            AsynRestClient.retrieveSparePartsDetailUrl = detailUrl;
        }

        // The same intent is reused, so only the network state differs from the failing case
        // above.
        AppTesting.noNetwork();
        ProductDetailActivity offline = AppTesting.buildActivity(ProductDetailActivity.class, intent);
        AppTesting.waitForText(offline, NO_INTERNET);
        assertEquals(null, offline.findViewById(R.id.item_number_textview));
    }

    @Test
    public void detailThatArrivesAfterTheScreenStoppedShowsWhenItComesBack() {
        Intent intent = new Intent(AppTesting.app(), ProductDetailActivity.class).putExtra("ProductId", "1").putExtra("Ignore", true);
        // Requests are held back until the latch is counted down; countDown sits in finally so a
        // failed setup cannot leave them blocked.
        CountDownLatch hold = AppTesting.holdRequests();
        ActivityController<ProductDetailActivity> screen;
        try {
            screen = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup();
            // The screen is paused, saved and stopped before any reply is let through, so the
            // detail reaches a stopped activity.
            screen.pause().saveInstanceState(new Bundle()).stop();
        } finally {
            hold.countDown();
        }
        // productId becomes "1" once the held reply has been handled while the screen was stopped.
        AppTesting.waitFor(() -> "1".equals(screen.get().productId));
        // After restart and resume the stored detail must be on screen, with product 1's item
        // number.
        screen.restart().resume();
        assertEquals("BP-1001", AppTesting.textOf(loaded(screen.get()), R.id.item_number_textview));
    }

    /**
     * "Annulled" contains the letters "null"; the description must come through whole, and a
     * column left out of the insert must show as empty text.
     */
    @Test
    public void textHoldingTheLettersNullShowsUnchanged() throws Exception {
        try (Connection c = AppTesting.db()) {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO product (id, company_id, description) VALUES (?, 1, ?)")) {
                // Id 990 is used for the inserted row and deleted in finally, so later tests never
                // see it.
                ps.setInt(1, 990);
                ps.setString(2, "Annulled Gasket");
                ps.executeUpdate();
            }
            try {
                Intent intent = new Intent(AppTesting.app(), ProductDetailActivity.class).putExtra("ProductId", "990").putExtra("Ignore", true);
                ProductDetailActivity detail = loaded(AppTesting.buildActivity(ProductDetailActivity.class, intent));
                assertEquals("Annulled Gasket", AppTesting.textOf(detail, R.id.description_textview));
                assertEquals("", AppTesting.textOf(detail, R.id.vehicle_brand_textview));
            } finally {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM product WHERE id = ?")) {
                    ps.setInt(1, 990);
                    ps.executeUpdate();
                }
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private static ProductDetailActivity loaded(ProductDetailActivity detail) {
        // The item number view appears only once the detail has been laid out, so its presence
        // marks a loaded screen.
        AppTesting.waitFor(() -> detail.findViewById(R.id.item_number_textview) != null);
        return detail;
    }

    /** The page of the Pictures tab showing the image at position. */
    private static ProductPictureFragment page(ProductDetailActivity detail, int position) {
        // The Pictures tab is the fragment in content_frame; its child fragment manager holds the
        // pager's pages.
        Fragment tab = detail.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment page : tab.getChildFragmentManager().getFragments()) {
            // Every child is cast to ProductPictureFragment, so any other child fragment there
            // would make this throw instead of being skipped.
            if (((ProductPictureFragment) page).position == position) {
                return (ProductPictureFragment) page;
            }
        }
        // Fails the test when no page for that position exists in the tab.
        throw new AssertionError("no picture page " + position);
    }

    /** The file the picture page at position loads. */
    private static String picture(ProductDetailActivity detail, int position) {
        // glideModel gives the address the page's image view loads; cutting the base path's length
        // off the front turns base + "p1_2.png" into "p1_2.png".
        return AppTesting.glideModel(page(detail, position).imageSlide).substring(AsynRestClient.productImagePath.length());
    }
}
