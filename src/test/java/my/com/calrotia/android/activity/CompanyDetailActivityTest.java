/*
 * Tests the company detail screen under Robolectric against the local server that setUp makes sure
 * is running. Tests reach the screen the way a user does: detailIntent searches the company list
 * by name and taps its first row. loaded builds the detail activity and waits until a section
 * fragment with a view sits in the content frame. tab taps a section button inside the shown
 * section and waits for the replacement. Tests that point AsynRestClient's static URLs at an
 * unknown opcode put them back in finally, since the static fields would otherwise keep the
 * failing address.
 */
package my.com.calrotia.android.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import my.com.calrotia.android.AppTesting;
import my.com.calrotia.android.R;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.fragment.CompanyDetailInformationFragment;
import my.com.calrotia.android.fragment.CompanyDetailLocationFragment;
import my.com.calrotia.android.fragment.CompanyDetailProductListFragment;
import my.com.calrotia.android.fragment.CompanyDetailPromotionFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, to tell the server's pictures from the default image
public class CompanyDetailActivityTest {

    /**
     * The exact message texts the screen shows; tests look for them among all visible texts, so a
     * wording change in the app must be made here too.
     */
    private static final String GENERIC = "Something went wrong. Please try again later.";
    private static final String OFFLINE = "No internet connection. Please check your network and try again.";
    /** The seed's logos are plain red, its promotion pictures orange. */
    private static final int LOGO = 0xc82828, PROMOTION = 0xf0a000;

    @Before
    public void setUp() {
        // The returned value is ignored; the tests reach the server only through the app's
        // configured URLs.
        AppTesting.server();
    }

    @Test
    public void promotionsOpenFirstWhenThereAreAnyElseTheInformationWithAllItsDetails() {
        // Alpha has promotions, so its screen opens on the promotion section, and the text list
        // runs in view order from the title through the four section buttons.
        CompanyDetailActivity alpha = open("Alpha");
        CompanyDetailPromotionFragment promotions = (CompanyDetailPromotionFragment) shown(alpha);
        assertEquals(Arrays.asList("Company Detail", "Alpha Auto Parts Sdn Bhd", "Genuine & \"OEM\" parts since 1998.", "Promotion",
                "Information", "Products", "Location"), AppTesting.texts(alpha));
        // Two promotions; list position 0 is the header, so their pictures are at positions 1 and
        // 2 as promotionImage reads them.
        assertEquals(2, promotions.adapter.getCount());
        // Pictures load asynchronously, so the test polls until the logo shows the seed's red and
        // the first promotion its orange; the pixel check needs the native graphics mode.
        AppTesting.waitFor(() -> AppTesting.showsColour(promotions.companyLogoImageView, LOGO)
                && AppTesting.showsColour(promotionImage(promotions, 1), PROMOTION));
        // The second picture is checked on its own, after promotionImage has scrolled row 2 into
        // view.
        AppTesting.waitFor(() -> AppTesting.showsColour(promotionImage(promotions, 2), PROMOTION));

        // Gamma has no promotions, so its screen opens straight on the information section, and no
        // Promotion button appears among its texts.
        CompanyDetailActivity gamma = open("Gamma");
        CompanyDetailInformationFragment info = (CompanyDetailInformationFragment) shown(gamma);
        assertEquals(Arrays.asList("Company Detail", "Gamma Motor Trading", "Engine and clutch parts.", "Information", "Products",
                "Location", "Address", "3 Jalan Kapar", "Tel", "03-33420003", "Email", "gamma@example.com", "Website", "Call", "SMS",
                "Contacts", "Raj Kumar", "016-5556666", "Call", "SMS", "Business Type", "Wholesaler", "Spare Parts Type", "Original",
                "Vehicle Brand", "Toyota", "Main Product", "Engine Parts", "Product Brand", "Denso"), AppTesting.texts(gamma));
        // The promotion label is hidden for a company without promotions; Alpha's, checked at the
        // end of this test, is visible.
        assertEquals(View.GONE, info.promotionTextView.getVisibility());
        AppTesting.waitFor(() -> AppTesting.showsColour(info.companyLogoImageView, LOGO));
        // Each of the five tag layouts holds one tag for Gamma. The tag is shown selected inside a
        // disabled layout.
        for (TagFlowLayout tags : new TagFlowLayout[]{info.businessTypeFlowLayout, info.sparePartsTypeFlowLayout,
                info.vehicleBrandFlowLayout, info.mainProductFlowLayout, info.productBrandFlowLayout}) {
            assertFalse(tags.isEnabled());
            assertEquals(1, tags.getChildCount());
            assertTrue(tags.getChildAt(0).isSelected());
            // Disabled: a tap leaves the tag selected.
            tags.getChildAt(0).performClick();
            assertTrue(tags.getChildAt(0).isSelected());
        }

        // Several types of a kind show as several selected tags.
        CompanyDetailInformationFragment alphaInfo = (CompanyDetailInformationFragment) tab(alpha, R.id.information_section);
        // Alpha has two business types and two product brands; tags also asserts that every tag is
        // selected.
        assertEquals(Arrays.asList("Retailer", "Wholesaler"), tags(alphaInfo.businessTypeFlowLayout));
        assertEquals(Arrays.asList("Bosch", "Denso"), tags(alphaInfo.productBrandFlowLayout));
        assertEquals(View.VISIBLE, alphaInfo.promotionTextView.getVisibility());
    }

    @Test
    public void aPromotionOpensItsUrlInABrowserTabOrItsProduct() {
        CompanyDetailActivity alpha = open("Alpha");
        CompanyDetailPromotionFragment promotions = (CompanyDetailPromotionFragment) shown(alpha);
        // The first promotion carries a link: the tap starts an ACTION_VIEW for that address with
        // the custom-tabs session extra, which makes the link open in a browser tab.
        promotionImage(promotions, 1).performClick();
        Intent tab = shadowOf(alpha).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://example.com/alpha-sale", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        // The second promotion points at a product instead: its intent targets
        // ProductDetailActivity with product id 3 and Ignore true, whereas a row of the products
        // tab sends Ignore false.
        promotionImage(promotions, 2).performClick();
        Intent product = shadowOf(alpha).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("3", product.getStringExtra("ProductId"));
        assertTrue(product.getBooleanExtra("Ignore", false));
    }

    @Test
    public void productsTabListsTheCompanysProductsPageByPageAndARowOpensItsDetail() {
        CompanyDetailActivity alpha = open("Alpha");
        CompanyDetailProductListFragment products = (CompanyDetailProductListFragment) tab(alpha, R.id.product_section);
        // The first page brings ten products; their rows fill in asynchronously.
        AppTesting.waitFor(() -> products.adapter.getCount() == 10);
        // Child 1, not child 0, is read as the first product row.
        View first = products.listView.getChildAt(1);
        assertEquals(Arrays.asList("Brake Pad Front", "Toyota", "Corolla", "Brembo"), AppTesting.textsIn(first));

        ListView list = products.listView;
        // Scrolling to the end asks for the next page, which adds four for fourteen. The second
        // scroll gets an empty page, so recordPage becomes -1 and the count stays at fourteen.
        AppTesting.scrollToBottom(list);
        AppTesting.waitFor(() -> products.adapter.getCount() == 14);
        AppTesting.scrollToBottom(list);
        AppTesting.waitFor(() -> products.recordPage == -1);
        assertEquals(14, products.adapter.getCount());
        // getChildAt takes an index among visible children, not an adapter position, so the last
        // visible position minus the first visible one gives the last row's child; e.g. positions
        // 9 to 14 visible give child 5.
        View last = list.getChildAt(list.getLastVisiblePosition() - list.getFirstVisiblePosition());
        assertEquals(Arrays.asList("Brake Pad Rear", "Honda", "City", "Brembo"), AppTesting.textsIn(last));

        // Tapping the last row opens that product's detail, id 14, with Ignore false.
        list.performItemClick(last, list.getLastVisiblePosition(), 0);
        Intent detail = shadowOf(alpha).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("14", detail.getStringExtra("ProductId"));
        assertFalse(detail.getBooleanExtra("Ignore", true));
    }

    @Test
    public void locationTabShowsTheGivenFramesElseMakesThemFromTheCoordinatesElseHidesThem() {
        // Alpha's record carries ready map and street view addresses, which are embedded as given
        // in iframes.
        CompanyDetailLocationFragment location = (CompanyDetailLocationFragment) tab(open("Alpha"), R.id.location_section);
        assertEquals(View.VISIBLE, location.mapWebView.getVisibility());
        assertTrue(frame(location.mapWebView).contains("<iframe src=\"https://maps.example.com/embed?q=3.0733,101.5185\""));
        assertTrue(frame(location.streetViewWebView).contains("<iframe src=\"https://maps.example.com/street?q=3.0733,101.5185\""));

        // Beta has only coordinates, so both frames are built from latitude and longitude, with
        // the ampersands escaped as &amp; inside the HTML.
        CompanyDetailLocationFragment beta = (CompanyDetailLocationFragment) tab(open("Beta"), R.id.location_section);
        assertTrue(frame(beta.mapWebView).contains("https://maps.google.com/maps?q=3.1179,101.6219&amp;z=15&amp;output=embed"));
        assertTrue(frame(beta.streetViewWebView).contains("cbll=3.1179,101.6219&amp;cbp=11,0,0,0,0&amp;output=svembed"));

        // Gamma has neither, so both web views are hidden; frame would fail on them since it
        // asserts visibility.
        CompanyDetailLocationFragment gamma = (CompanyDetailLocationFragment) tab(open("Gamma"), R.id.location_section);
        assertEquals(View.GONE, gamma.mapWebView.getVisibility());
        assertEquals(View.GONE, gamma.streetViewWebView.getVisibility());
    }

    @Test
    public void callAndSmsOnTheCompanyAndEachContactOpenTheDialerAndTheSmsApp() {
        CompanyDetailActivity alpha = open("Alpha");
        CompanyDetailInformationFragment info = (CompanyDetailInformationFragment) tab(alpha, R.id.information_section);
        ShadowActivity shadow = shadowOf(alpha);

        // The first call asks for CALL_PHONE and dials nothing.
        info.callTextView.performClick();
        // Before permission is granted, a call tap only requests CALL_PHONE: the one started
        // activity is the permission request, and the following null shows no dial intent went
        // out.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());
        AppTesting.grantAll();

        // Once granted, the same tap starts ACTION_CALL with a tel: address, and SMS starts an
        // ACTION_VIEW with an sms: address for the company phone.
        info.callTextView.performClick();
        assertStarted(shadow, Intent.ACTION_CALL, "tel:03-55110001");
        info.smsTextView.performClick();
        assertStarted(shadow, Intent.ACTION_VIEW, "sms:03-55110001");

        // Two contacts, one row each; each row's own buttons use that contact's number, not the
        // company's.
        assertEquals(2, info.listView.getChildCount());
        View second = info.listView.getChildAt(1);
        assertEquals(Arrays.asList("Tan Mei Ling", "013-2223344", "Call", "SMS"), AppTesting.textsIn(second));
        second.findViewById(R.id.call_textview).performClick();
        assertStarted(shadow, Intent.ACTION_CALL, "tel:013-2223344");
        info.listView.getChildAt(0).findViewById(R.id.sms_textview).performClick();
        assertStarted(shadow, Intent.ACTION_VIEW, "sms:012-3456789");
    }

    @Test
    public void withoutAPhoneCallAndSmsAreHidden() {
        // The cast shows this company opens on the information section; with an empty phone both
        // the call and SMS buttons are gone.
        CompanyDetailInformationFragment info = (CompanyDetailInformationFragment) shown(open("Mu Suspension"));
        assertEquals("", info.telTextView.getText().toString());
        assertEquals(View.GONE, info.callTextView.getVisibility());
        assertEquals(View.GONE, info.smsTextView.getVisibility());
    }

    @Test
    public void rightNavigationButtonOpensTheCompanysSparePartsSearch() {
        CompanyDetailActivity alpha = open("Alpha");
        // The right navigation button passes the company's id and full name to the spare-parts
        // search, id 1 for Alpha.
        alpha.navigationBarRightButton.performClick();
        Intent search = shadowOf(alpha).getNextStartedActivity();
        assertEquals(SearchCompanySparePartsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("1", search.getStringExtra("CompanyId"));
        assertEquals("Alpha Auto Parts Sdn Bhd", search.getStringExtra("CompanyName"));
    }

    @Test
    public void withoutNetworkNothingIsSentAndFailedRequestsShowTheGenericError() {
        // Built once up front and reused below, including after noNetwork, when the company list
        // search would no longer reach the server.
        Intent alphaIntent = detailIntent("Alpha");
        // Saved so finally can restore both static URLs whatever fails in between.
        String detail = AsynRestClient.retrieveCompanyDetailUrl, products = AsynRestClient.searchSparePartsUrl;
        try {
            // Breaking only the product search lets the detail load while the products tab fails
            // with the generic message.
            AsynRestClient.searchSparePartsUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            CompanyDetailActivity alpha = loaded(alphaIntent);
            tab(alpha, R.id.product_section);
            AppTesting.waitForText(alpha, GENERIC);

            // With the detail request broken as well, the screen shows the generic message and
            // never places a section fragment.
            AsynRestClient.retrieveCompanyDetailUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            CompanyDetailActivity failed = AppTesting.buildActivity(CompanyDetailActivity.class, alphaIntent);
            AppTesting.waitForText(failed, GENERIC);
            assertNull(failed.getSupportFragmentManager().findFragmentById(R.id.content_frame));

            // Offline, nothing reaches the (failing) server: no generic error follows.
            AppTesting.noNetwork();
            CompanyDetailActivity offline = AppTesting.buildActivity(CompanyDetailActivity.class, alphaIntent);
            AppTesting.waitForText(offline, OFFLINE);
            // Lets queued work run, so a late generic error would be on screen before the check
            // below.
            AppTesting.idleWithTenClockSleeps();
            assertFalse(AppTesting.texts(offline).contains(GENERIC));
            assertNull(offline.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        } finally {
            AsynRestClient.retrieveCompanyDetailUrl = detail;
            AsynRestClient.searchSparePartsUrl = products;
        }
    }

    @Test
    public void aDescriptionWithTheLettersNullInAWordShowsAsItIs() throws Exception {
        // The description holds the letters null inside a word; the screen must show the text
        // unchanged.
        AppTesting.withText("company", "description", 3, "Annulled orders refunded.",
                () -> assertTrue(AppTesting.texts(open("Gamma")).contains("Annulled orders refunded.")));
    }

    @Test
    public void aProductWithTheLettersNullInAWordShowsAsItIsInTheProductsTab() throws Exception {
        // The same holds for a product description, shown in the products tab.
        AppTesting.withText("product", "description", 1, "Annulled Brake Pad", () -> {
            CompanyDetailActivity alpha = open("Alpha");
            tab(alpha, R.id.product_section);
            AppTesting.waitForText(alpha, "Annulled Brake Pad");
        });
    }

    @Test
    public void aFailedProductsPageIsAskedForAgain() {
        CompanyDetailActivity alpha = open("Alpha");
        CompanyDetailProductListFragment products = (CompanyDetailProductListFragment) tab(alpha, R.id.product_section);
        AppTesting.waitFor(() -> products.adapter.getCount() == 10);
        // The first page is in; the URL is then broken so the next page's request fails with the
        // generic message.
        String old = AsynRestClient.searchSparePartsUrl;
        AsynRestClient.searchSparePartsUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
        try {
            AppTesting.scrollToBottom(products.listView);
            AppTesting.waitForText(alpha, GENERIC);
        } finally {
            AsynRestClient.searchSparePartsUrl = old;
        }
        // Once the failed answer is handled, scrolling again asks for the same page. It arrives
        // and brings fourteen rows, so a failure does not end paging.
        AppTesting.waitForAllAnswers();
        AppTesting.scrollToBottom(products.listView);
        AppTesting.waitFor(() -> products.adapter.getCount() == 14);
    }

    @Test
    public void answersThatComeAfterTheScreenStoppedOrTheSectionWasLeftAreHandled() {
        Intent gamma = detailIntent("Gamma");
        // While the latch is held, answers are kept back, so this screen is paused, stopped and
        // its state saved before its load answers. countDown in finally releases them even if
        // building throws.
        CountDownLatch hold = AppTesting.holdRequests();
        ActivityController<CompanyDetailActivity> stopped;
        try {
            stopped = Robolectric.buildActivity(CompanyDetailActivity.class, gamma).setup();
            stopped.pause().stop().saveInstanceState(new Bundle());
        } finally {
            hold.countDown();
        }
        AppTesting.waitForAllAnswers();
        // After restart and resume the late answer must still have produced the information
        // section with its view.
        stopped.restart().resume();
        AppTesting.waitFor(() -> shown(stopped.get()) instanceof CompanyDetailInformationFragment && shown(stopped.get()).getView() != null);

        CompanyDetailActivity alpha = open("Alpha");
        String old = AsynRestClient.searchSparePartsUrl;
        // Second case: the products request is held and made to fail, and the user returns to
        // information before it answers; the generic error must still show.
        AsynRestClient.searchSparePartsUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
        hold = AppTesting.holdRequests();
        try {
            tab(alpha, R.id.product_section);
            tab(alpha, R.id.information_section);
        } finally {
            hold.countDown();
            AsynRestClient.searchSparePartsUrl = old;
        }
        AppTesting.waitForText(alpha, GENERIC);
    }

    /** The intent the results list sends when its first row for this name is tapped. */
    private static Intent detailIntent(String name) {
        CompanyListActivity list = AppTesting.buildActivity(CompanyListActivity.class,
                new Intent(AppTesting.app(), CompanyListActivity.class).putExtra("SearchName", name));
        // Rows arrive asynchronously; without the wait getChildAt(0) would return null.
        AppTesting.waitFor(() -> list.listView.getChildCount() > 0);
        list.listView.performItemClick(list.listView.getChildAt(0), 0, 0);
        return shadowOf(list).getNextStartedActivity();
    }

    private static CompanyDetailActivity open(String name) {
        return loaded(detailIntent(name));
    }

    private static CompanyDetailActivity loaded(Intent intent) {
        CompanyDetailActivity a = AppTesting.buildActivity(CompanyDetailActivity.class, intent);
        // Waits for a section with a view, then drains the main looper, so UI work posted
        // meanwhile is done before tests read views.
        AppTesting.waitFor(() -> shown(a) != null && shown(a).getView() != null);
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static Fragment shown(CompanyDetailActivity a) {
        // The section in the content frame, or null when none was placed, as after a failed detail
        // load.
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps a section tab of the shown section and returns the section it opens. */
    private static Fragment tab(CompanyDetailActivity a, int section) {
        Fragment before = shown(a);
        // The button is looked up in the shown section's view, so the section must contain that
        // tab.
        before.getView().findViewById(section).performClick();
        // Comparing with the earlier fragment keeps the old section from being returned while the
        // swap is pending.
        AppTesting.waitFor(() -> shown(a) != before && shown(a).getView() != null);
        ShadowLooper.idleMainLooper();
        return shown(a);
    }

    /** The picture of the promotion at this list position (0 is the header), scrolled into view. */
    private static ImageView promotionImage(CompanyDetailPromotionFragment f, int position) {
        return AppTesting.rowAt(f.listView, position).findViewById(R.id.image_item);
    }

    private static String frame(android.webkit.WebView web) {
        // A hidden view fails here; otherwise returns the HTML last passed to loadDataWithBaseURL,
        // which Robolectric's shadow records.
        assertEquals(View.VISIBLE, web.getVisibility());
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static void assertStarted(ShadowActivity shadow, String action, String data) {
        // Each call takes one intent off the shadow's queue, so calls must follow the order of the
        // taps.
        Intent i = shadow.getNextStartedActivity();
        assertEquals(action, i.getAction());
        assertEquals(data, i.getDataString());
    }

    private static List<String> tags(TagFlowLayout layout) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Every tag must be selected; texts are collected in child order.
            assertTrue(layout.getChildAt(i).isSelected());
            out.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return out;
    }
}
