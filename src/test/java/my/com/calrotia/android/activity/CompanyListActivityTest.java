/*
 * Tests the company search results screen under Robolectric against the local server. The screen
 * is reached the way a user does. search fills the search form through its filter dialogs and
 * returns the intent its Search button starts. open builds the results activity from that intent,
 * and results also waits for rows and for refreshing to stop. Row names are read from the list
 * view's children, and logos are judged by sampling pixels, which needs the native graphics mode.
 * Tests that replace AsynRestClient.searchCompaniesUrl put it back in finally.
 */
package my.com.calrotia.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.com.calrotia.android.AppTesting;
import my.com.calrotia.android.R;
import my.com.calrotia.android.data.AsynRestClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, to tell a logo from the default image

public class CompanyListActivityTest {

    /**
     * Exact message texts, looked for among everything the screen shows.
     */
    private static final String GENERIC = "Something went wrong. Please try again later.";
    /** The seed logos are plain red; the app's default image is grey. */
    private static final int LOGO = 0xc82828, DEFAULT_IMAGE = 0xbdbdbd;
    private static final String OFFLINE = "No internet connection. Please check your network and try again.";

    @Before
    public void setUp() {
        AppTesting.server();
    }

    @Test
    public void resultsShowOnlyMatchingCompaniesAndARowOpensItsDetail() {
        // Name "parts", state Selangor, business type Retailer.
        CompanyListActivity l = results(search("parts", R.id.state_layout, 1, R.id.business_type_layout, 1));
        // names also asserts that all matching rows are on screen.
        assertEquals(Arrays.asList("Alpha Auto Parts Sdn Bhd", "Omicron Tyre & Parts"), names(l));
        // The search name comes back as the hint of the results screen's search box.
        assertEquals("parts", l.navigationBarSearchEditText.getHint().toString());

        View alpha = l.listView.getChildAt(0), omicron = l.listView.getChildAt(1);
        assertEquals("Genuine & \"OEM\" parts since 1998.", AppTesting.textOf(alpha, R.id.company_short_description_textview));
        assertEquals("Shah Alam Selangor", AppTesting.textOf(alpha, R.id.company_highlight_textview));
        assertEquals("Shah Alam Selangor", AppTesting.textOf(omicron, R.id.company_highlight_textview));
        // The first row's name is in the primary colour with a visible, animated promotion badge;
        // the second keeps black_1 and has no badge.
        assertEquals(color(l, R.color.colorPrimary), nameColor(alpha));
        assertEquals(color(l, R.color.black_1), nameColor(omicron));
        View badge = alpha.findViewById(R.id.promotion_textview);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertNotNull(badge.getAnimation());
        assertEquals(View.GONE, omicron.findViewById(R.id.promotion_textview).getVisibility());
        // Logos arrive asynchronously through Glide, so the check polls.
        AppTesting.waitFor(() -> logoShows(alpha, LOGO) && logoShows(omicron, LOGO));

        // Tapping the second row opens the detail with that company's id, 14.
        l.listView.performItemClick(omicron, 1, 1);
        Intent detail = shadowOf(l).getNextStartedActivity();
        assertEquals(CompanyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("14", detail.getStringExtra("CompanyId"));
    }

    @Test
    public void everyOtherFilterNarrowsTheResultsAndNoMatchSaysSo() {
        // Area Petaling Jaya, spare parts Replacement, Honda Civic, Brake System, Brembo.
        CompanyListActivity l = results(search("", R.id.state_layout, 1, R.id.area_layout, 2, R.id.spare_parts_type_layout, 2,
                R.id.vehicle_brand_layout, 2, R.id.vehicle_model_layout, 1, R.id.main_product_layout, 2, R.id.product_brand_layout, 4));
        assertEquals(Arrays.asList("Beta Brake Centre"), names(l));
        assertEquals(View.GONE, l.findViewById(R.id.no_result_textview).getVisibility());

        // A name that matches nothing shows the no-result text and an empty list.
        CompanyListActivity none = open(search("Sigma"));
        AppTesting.waitFor(() -> none.findViewById(R.id.no_result_textview).getVisibility() == View.VISIBLE);
        assertEquals(0, none.listView.getCount());
        assertTrue(AppTesting.texts(none).contains("No result found"));
    }

    @Test
    public void scrollingToTheBottomLoadsTheNextPageAndPullingReloadsPageOne() throws Exception {
        // An empty name lists every company: ten rows on the first page, four more after one
        // scroll, fourteen in all.
        CompanyListActivity l = results(search(""));
        assertEquals(10, l.listView.getCount());
        AppTesting.scrollToBottom(l.listView);
        AppTesting.waitFor(() -> l.listView.getCount() == 14 && !AppTesting.isRefreshing(l));
        assertEquals("Lambda Filters Trading", AppTesting.textOf(AppTesting.rowAt(l.listView, 10), R.id.company_name_textview));
        assertEquals("Omicron Tyre & Parts", AppTesting.textOf(AppTesting.rowAt(l.listView, 13), R.id.company_name_textview));
        // A company without a logo shows the default image.
        View eta = AppTesting.rowAt(l.listView, 6);
        assertEquals("Eta Engine Works", AppTesting.textOf(eta, R.id.company_name_textview));
        AppTesting.waitFor(() -> logoShows(eta, DEFAULT_IMAGE));

        // The empty third page ends paging.
        AppTesting.scrollToBottom(l.listView);
        AppTesting.waitFor(() -> l.recordPage == -1 && !AppTesting.isRefreshing(l));
        assertEquals(14, l.listView.getCount());

        // Back at the top, so the drag on the swipe layout starts a refresh rather than scrolling.
        l.listView.setSelection(0);
        ShadowLooper.idleMainLooper();
        SwipeRefreshLayout swipe = l.findViewById(R.id.swipe_refresh_layout);
        AppTesting.slowDrag(swipe, 10, 400);
        assertTrue(swipe.isRefreshing());
        // The spinner calls the refresh listener when its animation ends; Robolectric draws no
        // frames, so its end is signalled here.
        Field refreshListener = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        refreshListener.setAccessible(true);
        ((Animation.AnimationListener) refreshListener.get(swipe)).onAnimationEnd(null);
        AppTesting.waitFor(() -> !AppTesting.isRefreshing(l));
        // The refresh reloads only page one, ten rows. It also resets paging, so the scroll below
        // fetches page two again although recordPage had reached -1.
        assertEquals(10, l.listView.getCount());
        assertEquals("Alpha Auto Parts Sdn Bhd", AppTesting.textOf(AppTesting.rowAt(l.listView, 0), R.id.company_name_textview));
        AppTesting.scrollToBottom(l.listView);
        AppTesting.waitFor(() -> l.listView.getCount() == 14);
    }

    @Test
    public void withoutNetworkNothingIsSentAndAFailedSearchShowsTheGenericError() {
        // Built once and reused for the offline screen below.
        Intent sent = search("");
        String old = AsynRestClient.searchCompaniesUrl;
        // An unknown opcode makes the company search fail: the generic message shows and the list
        // stays empty.
        AsynRestClient.searchCompaniesUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
        try {
            CompanyListActivity failed = open(sent);
            AppTesting.waitForText(failed, GENERIC);
            assertEquals(0, failed.listView.getCount());

            // Offline, nothing reaches the (failing) server: no generic error follows.
            AppTesting.noNetwork();
            CompanyListActivity offline = open(sent);
            AppTesting.waitForText(offline, OFFLINE);
            // Lets queued work run, so a late generic error or a still-spinning refresh would show
            // before the checks.
            AppTesting.idleWithTenClockSleeps();
            assertFalse(AppTesting.texts(offline).contains(GENERIC));
            assertFalse(AppTesting.isRefreshing(offline));
        } finally {
            AsynRestClient.searchCompaniesUrl = old;
        }
    }

    @Test
    public void aFailedPageIsAskedForAgainAndNoOtherPageStartsWhileOneLoads() {
        CompanyListActivity l = results(search(""));
        // Given the list, the name of the URL field, the full count of fourteen and a way to read
        // recordPage.
        AppTesting.failedAndOfflinePagesAreAskedForAgain(l, l.listView, "searchCompaniesUrl", 14, () -> l.recordPage);
    }

    @Test
    public void aCompanyWithoutItsPromotionIsLeftOutAndTheListsStayAligned() throws Exception {
        // An unclosed company object: the caller appends the rest. Full gets an empty promotion
        // object, Partial gets none.
        String company = "{\"id\":\"%s\",\"logo\":\"\",\"name\":\"%s\",\"email\":\"\",\"phone\":\"\",\"description\":\"\","
                + "\"state\":\"\",\"city\":\"\",\"product_available\":\"0\"";
        String url = AsynRestClient.searchCompaniesUrl;
        AsynRestClient.searchCompaniesUrl = AppTesting.served("{\"companies\":[" + String.format(company, "1", "Full")
                + ",\"promotion\":{\"data\":[]}}," + String.format(company, "2", "Partial") + "}]}");
        try {
            CompanyListActivity l = open(search(""));
            AppTesting.waitForAllAnswers();
            // The activity keeps a promotion list beside the adapter; the company without a
            // promotion field is dropped from both, so their sizes match and only Full shows.
            assertEquals(l.companyPromotionList.size(), l.adapter.getCount());
            assertEquals(Arrays.asList("Full"), names(l));
        } finally {
            AsynRestClient.searchCompaniesUrl = url;
        }
    }

    /** Fills the search form (name, then filter layout and row index pairs) and returns the intent its Search button sends. */
    private static Intent search(String name, int... picks) {
        SearchCompanyActivity form = AppTesting.buildActivity(SearchCompanyActivity.class,
                new Intent(AppTesting.app(), SearchCompanyActivity.class));
        // Waits for the country field to fill and for the latest dialog to close before any pick.
        AppTesting.waitFor(() -> form.countryTextView.length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        // picks holds pairs: the layout to tap, then the row to pick in the dialog it opens; e.g.
        // state_layout, 1 picks row 1 of the state list.
        for (int i = 0; i < picks.length; i += 2) {
            form.findViewById(picks[i]).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            ListView rows = d.findViewById(R.id.list_view);
            // Waits until every adapter row has a child view, so the picked index exists among the
            // children.
            AppTesting.waitFor(() -> rows.getChildCount() == rows.getCount());
            rows.performItemClick(rows.getChildAt(picks[i + 1]), picks[i + 1], picks[i + 1]);
            // A state or brand pick reloads the list under it.
            AppTesting.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            if (picks[i] == R.id.state_layout || picks[i] == R.id.vehicle_brand_layout) {
                // Those picks show a progress dialog while the dependent list reloads; waiting for
                // it to close makes the next pick read the reloaded list.
                AppTesting.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
            }
        }
        // The name is set last, and the intent the Search button starts is returned for the
        // results screen.
        form.navigationBarSearchEditText.setText(name);
        form.searchLayout.performClick();
        return shadowOf(form).getNextStartedActivity();
    }

    private static CompanyListActivity open(Intent intent) {
        return AppTesting.buildActivity(CompanyListActivity.class, intent);
    }

    private static CompanyListActivity results(Intent intent) {
        CompanyListActivity l = open(intent);
        AppTesting.waitFor(() -> l.listView.getCount() > 0 && !AppTesting.isRefreshing(l));
        return l;
    }

    private static List<String> names(CompanyListActivity l) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.listView.getChildCount(); i++) {
            out.add(AppTesting.textOf(l.listView.getChildAt(i), R.id.company_name_textview));
        }
        // Children must equal adapter rows, so every result must be laid out on screen for this to
        // pass.
        assertEquals(l.listView.getCount(), out.size());
        return out;
    }

    private static int nameColor(View row) {
        // The name colour as drawn, used to tell promoted rows from the others.
        return ((TextView) row.findViewById(R.id.company_name_textview)).getCurrentTextColor();
    }

    private static int color(CompanyListActivity l, int id) {
        return ContextCompat.getColor(l, id);
    }

    /** Whether the picture Glide put in the row's logo has about this colour at its middle. */
    private static boolean logoShows(View row, int rgb) {
        return AppTesting.showsColour(row.findViewById(R.id.company_logo_imageview), rgb);
    }
}
