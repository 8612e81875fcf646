package my.com.calrotia.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import my.com.calrotia.android.AppTesting;
import my.com.calrotia.android.R;
import my.com.calrotia.android.data.AsynRestClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The spare-parts result list, opened by the search form's Search button. */
@RunWith(RobolectricTestRunner.class)
public class SparePartsListActivityTest {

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
        pick(form.vehicleBrandLayout, "HONDA");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Civic"));
        pick(form.productBrandLayout, "BREMBO");
        form.searchLayout.performClick();
        assertEquals(Arrays.asList(
                        Arrays.asList("p14_1.png", "Brake Pad Rear", "Honda", "City", "Brembo"),
                        Arrays.asList("p21_1.png", "Brake Pad Front Ceramic", "Honda", "Civic", "Brembo")),
                rows(results(form)));

        pick(form.vehicleModelLayout, "CIVIC");
        form.searchLayout.performClick();
        assertEquals(Arrays.asList(Arrays.asList("p21_1.png", "Brake Pad Front Ceramic", "Honda", "Civic", "Brembo")),
                rows(results(form)));

        form.resetLayout.performClick();
        pick(form.mainProductLayout, "FILTERS");
        form.searchLayout.performClick();
        assertEquals(Arrays.asList("Oil Filter", "Air Filter", "Cabin Filter"), descriptions(results(form)));

        pick(form.mainProductLayout, "ALL");
        pick(form.stateLayout, "SELANGOR");
        AppTesting.waitFor(() -> form.areaNameList.contains("Petaling Jaya"));
        pick(form.areaLayout, "PETALING JAYA");
        form.searchLayout.performClick();
        assertEquals(Arrays.asList("Brake Pad Front Ceramic", "Brake Fluid DOT4"), descriptions(results(form)));

        pick(form.stateLayout, "JOHOR");
        AppTesting.waitFor(() -> form.areaNameList.contains("Batu Pahat"));
        form.searchLayout.performClick();
        assertEquals(Arrays.asList("Battery 55D23L", "Coil Spring Front"), descriptions(results(form)));

        pick(form.countryLayout, "SINGAPORE");
        AppTesting.waitFor(() -> form.stateNameList.contains("Central"));
        form.searchLayout.performClick();
        assertEquals(Arrays.asList("Oil Filter Premium"), descriptions(results(form)));
    }

    @Test
    public void listPagesAtTheBottomUntilAnEmptyPageAndAPullStartsAgain() {
        SparePartsListActivity list = searchAll();
        assertEquals(10, list.listView.getCount());

        dragToBottom(list.listView);
        AppTesting.waitFor(() -> list.listView.getCount() == 20);
        dragToBottom(list.listView);
        AppTesting.waitFor(() -> list.listView.getCount() == 21);
        assertEquals("Brake Fluid DOT4", descriptions(list).get(20));
        dragToBottom(list.listView);
        AppTesting.waitFor(() -> list.recordPage == -1);
        dragToBottom(list.listView);
        AppTesting.waitFor(() -> !refreshing(list));
        assertEquals(-1, list.recordPage);
        assertEquals(21, list.listView.getCount());
        assertFalse(AppTesting.texts(list).contains("No result found"));

        pull(list);
        AppTesting.waitFor(() -> list.listView.getCount() == 10);
        assertEquals("Brake Pad Front", descriptions(list).get(0));
        dragToBottom(list.listView);
        AppTesting.waitFor(() -> list.listView.getCount() == 20);
    }

    @Test
    public void nothingMatchingShowsTheNoResultText() {
        SearchSparePartsActivity form = openForm();
        form.descriptionEditText.setText("no such part");
        form.searchLayout.performClick();
        SparePartsListActivity list = next(form, SparePartsListActivity.class);
        AppTesting.waitForText(list, "No result found");
        assertEquals(0, list.listView.getCount());
    }

    @Test
    public void advertisementSliderRunsOverHomesSliderEntries() {
        SparePartsListActivity list = searchAll();
        assertEquals(HomeActivity.slider1CompanyIdList.size(), list.pager.getAdapter().getCount());
        assertEquals(3, list.pager.getAdapter().getCount());
        assertEquals(0, list.pager.getCurrentItem());
        assertEquals(AsynRestClient.sliderImagePath + "slider1_small.png", slide(list, 0));

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, list.pager.getCurrentItem());
        assertEquals(AsynRestClient.sliderImagePath + "slider2_small.png", slide(list, 1));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(2, list.pager.getCurrentItem());
        assertEquals(AsynRestClient.sliderImagePath + "slider3_small.png", slide(list, 2));
    }

    @Test
    public void failedSearchShowsTheGenericErrorAndNoNetworkSaysSo() {
        SearchSparePartsActivity form = openForm();
        form.searchLayout.performClick();
        Intent intent = shadowOf(form).getNextStartedActivity();

        String search = AsynRestClient.searchSparePartsUrl;
        try {
            AsynRestClient.searchSparePartsUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            SparePartsListActivity failed = Robolectric.buildActivity(SparePartsListActivity.class, intent).setup().get();
            AppTesting.waitForText(failed, GENERIC);
            assertEquals(0, failed.listView.getCount());
            assertFalse(refreshing(failed));
        } finally {
            AsynRestClient.searchSparePartsUrl = search;
        }

        AppTesting.noNetwork();
        SparePartsListActivity offline = Robolectric.buildActivity(SparePartsListActivity.class, intent).setup().get();
        AppTesting.waitForText(offline, NO_INTERNET);
        assertEquals(0, offline.listView.getCount());
    }

    // ---------------------------------------------------------------- helpers

    private static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppTesting.waitFor(() -> home.pagerAdapter.getCount() > 0 && !home.productGroupIdList.get(0).startsWith("box_"));
        return home;
    }

    private static SearchSparePartsActivity openForm() {
        HomeActivity home = home();
        home.searchSparePartsLayout.performClick();
        SearchSparePartsActivity form = next(home, SearchSparePartsActivity.class);
        AppTesting.waitFor(() -> form.mainProductNameList.size() > 1);
        return form;
    }

    /** The list the form's Search button opened, once its first page has arrived. */
    private static SparePartsListActivity results(SearchSparePartsActivity form) {
        SparePartsListActivity list = next(form, SparePartsListActivity.class);
        AppTesting.waitFor(() -> list.listView.getCount() > 0 || AppTesting.texts(list).contains("No result found"));
        return list;
    }

    /** A search with no filter but the form's default country. */
    private static SparePartsListActivity searchAll() {
        SearchSparePartsActivity form = openForm();
        form.searchLayout.performClick();
        return results(form);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Each row as shown: image file, description, vehicle brand, vehicle model, product brand. */
    private static List<List<String>> rows(SparePartsListActivity list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.listView.getCount(); i++) {
            View row = list.listView.getAdapter().getView(i, null, list.listView);
            String image = glideModel(row.findViewById(R.id.item_imageview));
            rows.add(Arrays.asList(image.substring(AsynRestClient.productImagePath.length()), text(row, R.id.description_textview),
                    text(row, R.id.vehicle_brand_textview), text(row, R.id.vehicle_model_textview), text(row, R.id.product_brand_textview)));
        }
        return rows;
    }

    private static List<String> descriptions(SparePartsListActivity list) {
        List<String> out = new ArrayList<>();
        for (List<String> row : rows(list)) {
            out.add(row.get(1));
        }
        return out;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What Glide was asked to load into the view. */
    private static String glideModel(View imageView) {
        Object request = imageView.getTag();
        try {
            Field model = request.getClass().getDeclaredField("model");
            model.setAccessible(true);
            return String.valueOf(model.get(request));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The image the slider page at position loads. */
    private static String slide(SparePartsListActivity list, int position) {
        ShadowLooper.idleMainLooper();
        for (Fragment page : list.getSupportFragmentManager().getFragments()) {
            if (page.getArguments() != null && page.getArguments().getInt("Position") == position) {
                return glideModel(page.getView().findViewById(R.id.background_image));
            }
        }
        throw new AssertionError("no slider page " + position);
    }

    /** Scrolls the last row into view and lets a slow drag end there, as a user reaching the bottom does. */
    private static void dragToBottom(ListView list) {
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x, y - 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, x, y - 60, 0));
    }

    /**
     * A completed pull-down: SwipeRefreshLayout then calls its refresh listener. (It does so at the
     * end of a view animation, which Robolectric does not run, so the listener is called here.)
     */
    private static void pull(Activity activity) {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipe_refresh_layout);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean refreshing(Activity activity) {
        return ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing();
    }

    private static void pick(View row, String label) {
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        ListView list = dialog.findViewById(R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        fail(label + " is not offered");
    }
}
