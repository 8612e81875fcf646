/*
 * Robolectric tests that drive the request parts list the way a user reaches it: from Home's
 * request tile, or from the search form's result. They check the rows the adapter holds, the
 * paging counter recordPage as the list is dragged to its end, pull-to-refresh, the no-result
 * text, the error snackbars and the advertisement slider. Helpers open the list and wait for its
 * first page, then scroll a row into view to read its texts or its Glide-loaded photo. Tests that
 * change a static address in AsynRestClient or a database row undo it in finally, because later
 * tests read the same state.
 */
package my.com.calrotia.android.activity;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import my.com.calrotia.android.AppTesting;
import my.com.calrotia.android.R;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.fragment.AdvertisemetPageFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestPartsListActivityTest {

    @Before
    public void setUp() {
        AppTesting.server();
        AppTesting.grantAll();
    }

    @Test
    public void homeOpensTheCountryRequestsWithTheirFirstPhotoUnderHomesSlider() {
        RequestPartsListActivity list = openFromHome();
        // The first page holds 10 rows; the paging test below expects recordPage 2 once one more
        // page has arrived.
        assertEquals(10, list.adapter.getCount());
        // The row is found by the index of id 12 rather than a fixed position, because requests
        // added by other tests also appear in the list. Row texts come in the order model, brand,
        // part name, place, time.
        assertEquals(Arrays.asList("Civic", "Honda", "Air filter", "Shah Alam Selangor", "2024-03-12 09:00:00"),
                rowTexts(list, list.requestPartsIdList.indexOf("12")));
        // Every row loaded from Home belongs to Home's country, so a row from any other country
        // would fail here.
        assertTrue(list.requestPartsCountryList.stream().allMatch("Malaysia"::equals));

        // Request 1 (two photos) comes on the second page; its row shows the first one.
        scrollToBottom(list);
        // Dragging to the end starts the next page's request without waiting for it, so the test
        // polls until id 1 has been added.
        AppTesting.waitFor(() -> list.requestPartsIdList.contains("1"));
        int oldest = list.requestPartsIdList.indexOf("1");
        // Request 1 is the oldest, so it must be the last adapter row; this shows the second page
        // is appended after the first and ordered newest first.
        assertEquals(list.adapter.getCount() - 1, oldest);
        assertEquals(Arrays.asList("Corolla", "Toyota", "Front brake pads", "Shah Alam Selangor", "2024-03-01 09:00:00"),
                rowTexts(list, oldest));
        // shownPhoto waits for Glide's drawable and returns its model, the image path plus the
        // first of the request's two file names.
        assertEquals(AsynRestClient.requestImagePath + "req1_1.png", shownPhoto(list, oldest));

        // The slider pages over Home's slider entries and moves on every five seconds, back to the first.
        assertEquals(3, list.pagerAdapter.getCount());
        // Each slider page fragment carries its index as the "Position" argument, and its
        // background must load Home's small slider image at that same index.
        for (Fragment page : list.getSupportFragmentManager().getFragments()) {
            if (page instanceof AdvertisemetPageFragment) {
                assertEquals(AsynRestClient.sliderImagePath + HomeActivity.slider1SmallImageList.get(page.getArguments().getInt("Position")),
                        AppTesting.glideModel(page.getView().findViewById(R.id.background_image)));
            }
        }
        // Four 5-second ticks over 3 pages could give 1, 2, 0, 1; the set then holds all three
        // pages, which is only possible if the pager wrapped back to page 0.
        Set<Integer> shown = new HashSet<>();
        for (int tick = 0; tick < 4; tick++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            shown.add(list.pager.getCurrentItem());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), shown);
    }

    @Test
    public void scrollingToTheBottomPagesUntilAnEmptyPageAndPullingRefreshesFromTheStart() {
        RequestPartsListActivity list = openFromHome();
        // Kept so the test can check that a refresh puts the newest request back at the top.
        String newest = list.requestPartsIdList.get(0);

        scrollToBottom(list);
        // Polls for more than 10 rows, which means the second page has arrived.
        AppTesting.waitFor(() -> list.adapter.getCount() > 10);
        int all = list.adapter.getCount();
        assertEquals(2, list.recordPage);
        // The set has as many ids as the adapter has rows only when no request appears twice
        // across pages.
        assertEquals(all, new HashSet<>(list.requestPartsIdList).size());
        assertEquals("1", list.requestPartsIdList.get(all - 1));

        // The next page is empty: paging stops, and a further scroll asks for nothing.
        scrollToBottom(list);
        // recordPage becomes -1 once a page comes back empty.
        AppTesting.waitFor(() -> list.recordPage == -1);
        scrollToBottom(list);
        // Waiting for the refresh indicator to stop shows that any work this scroll started has
        // finished, so the unchanged counts below are final.
        AppTesting.waitFor(() -> !AppTesting.isRefreshing(list));
        assertEquals(-1, list.recordPage);
        assertEquals(all, list.adapter.getCount());

        // Pulling down reloads from the start: one page of 10 rows, recordPage back to 1 and the
        // newest request first.
        AppTesting.pullToRefreshByDrag(list, list.listView);
        AppTesting.waitFor(() -> list.adapter.getCount() > 0 && !AppTesting.isRefreshing(list));
        assertEquals(10, list.adapter.getCount());
        assertEquals(1, list.recordPage);
        assertEquals(newest, list.requestPartsIdList.get(0));
        assertEquals(View.GONE, list.findViewById(R.id.no_result_textview).getVisibility());
    }

    @Test
    public void aSearchWithoutMatchesShowsTheNoResultText() {
        SearchRequestPartsActivity search = openSearch(openFromHome());
        // The search form loads two countries; row 1 is picked, and then the state "East", for
        // which the search finds no requests.
        AppTesting.waitFor(() -> search.countryIdList.size() == 2);
        AppTesting.chooseRow(search, R.id.country_layout, 1); // Singapore
        AppTesting.waitFor(() -> search.stateNameList.contains("East"));
        AppTesting.chooseRow(search, R.id.state_layout, search.stateNameList.indexOf("East"));
        search.searchLayout.performClick();

        // The list is built from the intent the search button started, so it runs with the
        // search's extras.
        RequestPartsListActivity list = AppTesting.buildActivity(RequestPartsListActivity.class, shadowOf(search).getNextStartedActivity());
        AppTesting.waitFor(() -> list.findViewById(R.id.no_result_textview).getVisibility() == View.VISIBLE);
        assertEquals(0, list.adapter.getCount());
        assertTrue(AppTesting.texts(list).contains("No result found"));
    }

    @Test
    public void aFailedLoadShowsTheGenericErrorAndPagingOfflineSaysThereIsNoInternet() {
        HomeActivity home = AppTesting.openHomeOnceSliderLoaded();
        String url = AsynRestClient.searchRequestUrl;
        // An unknown op code makes the list's load fail; finally restores the real address for the
        // other tests.
        AsynRestClient.searchRequestUrl = AsynRestClient.webserviceUrl + "nosuchop";
        try {
            RequestPartsListActivity failed = openList(home);
            AppTesting.waitForText(failed, failed.getString(R.string.error_generic));
            AppTesting.waitFor(() -> !AppTesting.isRefreshing(failed));
            assertEquals(0, failed.adapter.getCount());
            // A failed load must not be shown as an empty result, so the no-result text stays
            // hidden.
            assertEquals(View.GONE, failed.findViewById(R.id.no_result_textview).getVisibility());
        } finally {
            AsynRestClient.searchRequestUrl = url;
        }
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the snackbar's time runs out

        RequestPartsListActivity list = openList(home);
        AppTesting.waitFor(() -> list.adapter.getCount() == 10);
        // With the network cut, the next page's request reports no internet and the 10 rows
        // already loaded stay.
        AppTesting.noNetwork();
        scrollToBottom(list);
        AppTesting.waitForText(list, list.getString(R.string.error_no_internet_connection));
        assertEquals(10, list.adapter.getCount());
    }

    @Test
    public void aFailedPageIsAskedForAgainAndAPageStillLoadingIsNotAskedForTwice() throws Exception {
        RequestPartsListActivity list = openFromHome();
        int requests; // Home's country; other tests' new requests are in the list too
        // The count is read from the database itself, because rows added by other tests change how
        // many requests Home's country has.
        try (Connection c = AppTesting.db(); ResultSet r = c.createStatement().executeQuery("SELECT COUNT(*) FROM part_request WHERE country_id = 1")) {
            r.next();
            requests = r.getInt(1);
        }
        // At most two pages of 10 are expected: with 13 requests the helper is given 13, with 25
        // it is given 20. The field name and the recordPage supplier let the helper break that
        // address and read the page counter.
        AppTesting.failedAndOfflinePagesAreAskedForAgain(list, list.listView, "searchRequestUrl", Math.min(20, requests), () -> list.recordPage);
    }

    @Test
    public void aRequestWithTheLettersNullInItsTextOrWithoutImagesShowsWithTheRowsAfterIt() throws Exception {
        HomeActivity home = AppTesting.openHomeOnceSliderLoaded();
        // The far-future dttm puts request 900 first in the list; its name contains the letters
        // "null" in a word. finally deletes it so other tests' counts are unchanged.
        try (Connection c = AppTesting.db(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO part_request (id, brand, model, name, country_id, dttm) VALUES (900, 'Honda', 'Jazz', ?, 1, '2099-01-01 00:00:00')")) {
            ps.setString(1, "Annulled order");
            ps.executeUpdate();
            RequestPartsListActivity list = openList(home);
            AppTesting.waitFor(() -> list.adapter.getCount() > 0);
            assertEquals("900", list.requestPartsIdList.get(0));
            assertTrue(rowTexts(list, 0).contains("Annulled order"));
        } finally {
            try (Connection c = AppTesting.db()) {
                c.createStatement().executeUpdate("DELETE FROM part_request WHERE id = 900");
            }
        }

        // Row template with the id and images filled in by String.format; each row starts with a
        // comma, so substring(1) drops the first row's comma to keep the JSON array valid.
        String row = ",{\"id\":\"%s\",\"brand\":\"Honda\",\"model\":\"Jazz\",\"name\":\"Wiper\",\"phone\":\"\",\"city\":\"\",\"state\":\"\","
                + "\"country\":\"\",\"user\":\"\",\"email\":\"\",\"expired\":\"0\",\"dttm\":\"\",\"images\":%s}";
        String url = AsynRestClient.searchRequestUrl;
        AsynRestClient.searchRequestUrl = AppTesting.served("{\"data\":[" + String.format(row, "31", "null").substring(1)
                + String.format(row, "32", "{\"data\":[{\"image\":\"req1_1.png\"}]}") + "]}");
        try {
            RequestPartsListActivity list = openList(home);
            AppTesting.waitFor(() -> list.adapter.getCount() == 2);
            // A row whose images field is null gets an empty image list, and the row after it
            // still parses and shows its own photo.
            assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList("req1_1.png")), list.requestPartsImageArrayList);
            assertEquals(AsynRestClient.requestImagePath + "req1_1.png", shownPhoto(list, 1));
        } finally {
            AsynRestClient.searchRequestUrl = url;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static RequestPartsListActivity openList(HomeActivity home) {
        home.findViewById(R.id.request_parts_layout).performClick();
        return AppTesting.buildStartedActivity(home, RequestPartsListActivity.class);
    }

    private static RequestPartsListActivity openFromHome() {
        RequestPartsListActivity list = openList(AppTesting.openHomeOnceSliderLoaded());
        // Waiting for the refresh indicator too means the first page's load has fully finished
        // before a test starts acting on the list.
        AppTesting.waitFor(() -> list.adapter.getCount() > 0 && !AppTesting.isRefreshing(list));
        return list;
    }

    private static SearchRequestPartsActivity openSearch(RequestPartsListActivity list) {
        list.navigationBarSearchEditText.performClick();
        return AppTesting.buildActivity(SearchRequestPartsActivity.class, shadowOf(list).getNextStartedActivity());
    }

    /** The texts of the row at the position, scrolled into view. */
    private static List<String> rowTexts(RequestPartsListActivity list, int position) {
        return AppTesting.textsIn(row(list, position));
    }

    private static View row(RequestPartsListActivity list, int position) {
        ListView lv = list.listView;
        // Rows outside the visible range have no child view, so the list is scrolled to the
        // position and the looper idled briefly for layout to run.
        if (position < lv.getFirstVisiblePosition() || position > lv.getLastVisiblePosition()) {
            lv.setSelection(position);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // Children are indexed from the first visible row: position 12 with row 9 at the top is
        // child 3.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    /** The address of the photo the row's image view shows, once it has been loaded. */
    private static String shownPhoto(RequestPartsListActivity list, int position) {
        ImageView icon = row(list, position).findViewById(R.id.item_icon_imageview);
        AppTesting.waitFor(() -> icon.getDrawable() instanceof GlideDrawable);
        return AppTesting.glideModel(icon);
    }

    /** Drags the list up until its last row is shown; letting go there is what asks for the next page. */
    private static void scrollToBottom(RequestPartsListActivity list) {
        ListView lv = list.listView;
        // The last position is read before dragging, so rows added by a page arriving during the
        // drags do not move the target.
        int last = lv.getCount() - 1;
        // One drag always runs, even when the last row is already shown, because letting go at the
        // end is what asks for the next page. Each drag moves the list by half its height.
        AppTesting.dragAndHold(lv, lv.getHeight() * 3 / 4, lv.getHeight() / 4);
        // At most 60 more drags are tried, so a list that cannot reach its last row cannot loop
        // forever.
        for (int i = 0; i < 60 && lv.getLastVisiblePosition() < last; i++) {
            AppTesting.dragAndHold(lv, lv.getHeight() * 3 / 4, lv.getHeight() / 4);
        }
    }
}
