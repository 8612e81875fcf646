package my.com.calrotia.android.activity;

import android.app.Activity;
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
import static org.robolectric.Shadows.shadowOf;

/** A product group's list, opened by a product-group box on Home. */
@RunWith(RobolectricTestRunner.class)
public class ProductGroupListActivityTest {

    private static final String NO_INTERNET = "No internet connection. Please check your network and try again.";
    private static final String GENERIC = "Something went wrong. Please try again later.";

    @Before
    public void setUp() {
        AppTesting.server();
        AppTesting.grantAll();
    }

    @Test
    public void homeBoxOpensItsGroupTitledWithItsNameShowingItsProducts() {
        HomeActivity home = home();
        home.box2ImageView.performClick();
        ProductGroupListActivity list = loaded(next(home, ProductGroupListActivity.class));
        assertEquals("Brake Parts", ((TextView) list.findViewById(R.id.navigation_bar_title)).getText().toString());
        assertEquals(Arrays.asList(
                Arrays.asList("p1_1.png", "Brake Pad Front", "Toyota", "Corolla", "Brembo"),
                Arrays.asList("p2_2.png", "Brake Disc Rear", "Toyota", "Hilux", "Brembo"),
                Arrays.asList("p14_1.png", "Brake Pad Rear", "Honda", "City", "Brembo"),
                Arrays.asList("p21_1.png", "Brake Pad Front Ceramic", "Honda", "Civic", "Brembo"),
                Arrays.asList("p22_1.png", "Brake Fluid DOT4", "Honda", "City", "Bosch")), rows(list));
    }

    @Test
    public void listPagesAtTheBottomRefreshesOnPullAndAnEmptyGroupShowsNoResult() {
        HomeActivity home = home();
        home.box1ImageView.performClick();
        ProductGroupListActivity list = loaded(next(home, ProductGroupListActivity.class));
        assertEquals(10, list.listView.getCount());
        dragToBottom(list.listView);
        AppTesting.waitFor(() -> list.listView.getCount() == 14);
        assertEquals("Brake Pad Rear", rows(list).get(13).get(1));
        dragToBottom(list.listView);
        AppTesting.waitFor(() -> list.recordPage == -1);
        dragToBottom(list.listView);
        AppTesting.waitFor(() -> !refreshing(list));
        assertEquals(14, list.listView.getCount());
        assertFalse(AppTesting.texts(list).contains("No result found"));

        pull(list);
        AppTesting.waitFor(() -> list.listView.getCount() == 10);
        dragToBottom(list.listView);
        AppTesting.waitFor(() -> list.listView.getCount() == 14);

        home.box12ImageView.performClick();
        ProductGroupListActivity empty = loaded(next(home, ProductGroupListActivity.class));
        assertEquals(Arrays.asList("Lighting", "No result found"), AppTesting.texts(empty));
        assertEquals(0, empty.listView.getCount());
    }

    @Test
    public void advertisementSliderRunsOverHomesSliderEntries() {
        HomeActivity home = home();
        home.box3ImageView.performClick();
        ProductGroupListActivity list = loaded(next(home, ProductGroupListActivity.class));
        assertEquals(3, list.pager.getAdapter().getCount());
        assertEquals(HomeActivity.slider1CompanyIdList.size(), list.pager.getAdapter().getCount());
        assertEquals(AsynRestClient.sliderImagePath + "slider1_small.png", slide(list, 0));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, list.pager.getCurrentItem());
        assertEquals(AsynRestClient.sliderImagePath + "slider2_small.png", slide(list, 1));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(2, list.pager.getCurrentItem());
        assertEquals(AsynRestClient.sliderImagePath + "slider3_small.png", slide(list, 2));
    }

    @Test
    public void rowOpensThatProductsDetailWithIgnore() {
        HomeActivity home = home();
        home.box2ImageView.performClick();
        ProductGroupListActivity list = loaded(next(home, ProductGroupListActivity.class));
        list.listView.performItemClick(list.listView.getChildAt(1), 1, 1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("ProductId"));
        assertTrue(intent.getBooleanExtra("Ignore", false));
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        AppTesting.waitFor(() -> detail.findViewById(R.id.description_textview) != null);
        assertEquals("Brake Disc Rear", ((TextView) detail.findViewById(R.id.description_textview)).getText().toString());
    }

    @Test
    public void failedListShowsTheGenericErrorAndNoNetworkSaysSo() {
        HomeActivity home = home();
        home.box4ImageView.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();

        String detail = AsynRestClient.retrieveProductGroupDetailUrl;
        try {
            AsynRestClient.retrieveProductGroupDetailUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            ProductGroupListActivity failed = Robolectric.buildActivity(ProductGroupListActivity.class, intent).setup().get();
            AppTesting.waitForText(failed, GENERIC);
            assertEquals(0, failed.listView.getCount());
            assertFalse(refreshing(failed));
        } finally {
            AsynRestClient.retrieveProductGroupDetailUrl = detail;
        }

        AppTesting.noNetwork();
        ProductGroupListActivity offline = Robolectric.buildActivity(ProductGroupListActivity.class, intent).setup().get();
        AppTesting.waitForText(offline, NO_INTERNET);
        assertEquals("Engine Parts", ((TextView) offline.findViewById(R.id.navigation_bar_title)).getText().toString());
        assertEquals(0, offline.listView.getCount());
    }

    // ---------------------------------------------------------------- helpers

    /** Home, once its boxes carry the server's product groups. */
    private static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppTesting.waitFor(() -> home.pagerAdapter.getCount() > 0 && !home.productGroupIdList.get(0).startsWith("box_"));
        return home;
    }

    private static ProductGroupListActivity loaded(ProductGroupListActivity list) {
        AppTesting.waitFor(() -> list.listView.getCount() > 0 || AppTesting.texts(list).contains("No result found"));
        return list;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Each row as shown: image file, description, vehicle brand, vehicle model, product brand. */
    private static List<List<String>> rows(ProductGroupListActivity list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.listView.getCount(); i++) {
            View row = list.listView.getAdapter().getView(i, null, list.listView);
            String image = glideModel(row.findViewById(R.id.item_imageview));
            rows.add(Arrays.asList(image.substring(AsynRestClient.productImagePath.length()), text(row, R.id.description_textview),
                    text(row, R.id.vehicle_brand_textview), text(row, R.id.vehicle_model_textview), text(row, R.id.product_brand_textview)));
        }
        return rows;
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
    private static String slide(ProductGroupListActivity list, int position) {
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
}
