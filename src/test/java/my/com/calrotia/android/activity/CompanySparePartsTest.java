package my.com.calrotia.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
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
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A company's spare parts: SearchCompanySparePartsActivity, opened by the company detail screen's
 * right button, and the CompanySparePartsListActivity its Search button opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanySparePartsTest {

    private static final String NO_INTERNET = "No internet connection. Please check your network and try again.";
    private static final String GENERIC = "Something went wrong. Please try again later.";

    @Before
    public void setUp() {
        AppTesting.server();
        AppTesting.grantAll();
    }

    @Test
    public void companySearchShowsTheCompanyAndListsOnlyItsMatchingProducts() {
        SearchCompanySparePartsActivity form = openForm("1");
        assertEquals("Alpha Auto Parts Sdn Bhd", form.companyNameTextView.getText().toString());
        assertEquals(Arrays.asList("ALL", "TOYOTA", "HONDA", "NISSAN", "PERODUA"), options(form.vehicleBrandLayout));
        assertEquals(Arrays.asList("ALL", "BOSCH", "DENSO", "NGK", "BREMBO", "KYB"), options(form.productBrandLayout));
        assertEquals(Arrays.asList("ALL", "ENGINE PARTS", "BRAKE SYSTEM", "SUSPENSION", "ELECTRICAL", "FILTERS"),
                options(form.mainProductLayout));

        pick(form.vehicleBrandLayout, "TOYOTA");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Corolla"));
        assertEquals(Arrays.asList("ALL", "COROLLA", "HILUX", "VIOS"), options(form.vehicleModelLayout));
        pick(form.vehicleModelLayout, "COROLLA");
        form.searchLayout.performClick();
        // Company 1's Toyota Corolla parts; those of companies 3 and 15 are left out.
        assertEquals(Arrays.asList(
                Arrays.asList("p1_1.png", "Brake Pad Front", "Toyota", "Corolla", "Brembo"),
                Arrays.asList("p3_1.png", "Oil Filter", "Toyota", "Corolla", "Bosch"),
                Arrays.asList("p9_1.png", "Timing Belt Kit", "Toyota", "Corolla", "Bosch")), rows(results(form)));

        form.descriptionEditText.setText("filter");
        pick(form.productBrandLayout, "BOSCH");
        pick(form.mainProductLayout, "FILTERS");
        form.searchLayout.performClick();
        assertEquals(Arrays.asList("Oil Filter"), descriptions(results(form)));

        form.resetLayout.performClick();
        assertEquals(Arrays.asList("", "ALL", "ALL", "ALL", "ALL"), Arrays.asList(form.descriptionEditText.getText().toString(),
                form.vehicleBrandTextView.getText().toString(), form.vehicleModelTextView.getText().toString(),
                form.productBrandTextView.getText().toString(), form.mainProductTextView.getText().toString()));
        form.descriptionEditText.setText("filter");
        form.searchLayout.performClick();
        assertEquals(Arrays.asList("Oil Filter", "Air Filter"), descriptions(results(form)));
    }

    @Test
    public void companyListPagesAtTheBottomRefreshesOnPullAndShowsNoResult() {
        SearchCompanySparePartsActivity form = openForm("1");
        form.searchLayout.performClick();
        CompanySparePartsListActivity list = results(form);
        assertEquals(10, list.listView.getCount());
        dragToBottom(list.listView);
        AppTesting.waitFor(() -> list.listView.getCount() == 14);
        dragToBottom(list.listView);
        AppTesting.waitFor(() -> list.recordPage == -1);
        pull(list);
        AppTesting.waitFor(() -> list.listView.getCount() == 10);
        assertEquals(1, list.recordPage);

        form.descriptionEditText.setText("battery");
        form.searchLayout.performClick();
        CompanySparePartsListActivity none = results(form);
        assertEquals(0, none.listView.getCount());
        assertEquals(true, AppTesting.texts(none).contains("No result found"));
    }

    @Test
    public void failedRequestsShowTheGenericErrorAndNoNetworkSaysSo() {
        SearchCompanySparePartsActivity form = openForm("5");
        form.searchLayout.performClick();
        Intent listIntent = shadowOf(form).getNextStartedActivity();
        Intent formIntent = form.getIntent();

        String params = AsynRestClient.retrieveParamUrl, models = AsynRestClient.retrieveVehicleModelUrl;
        String search = AsynRestClient.searchSparePartsUrl;
        try {
            AsynRestClient.retrieveVehicleModelUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            pick(form.vehicleBrandLayout, "PERODUA");
            AppTesting.waitForText(form, GENERIC);
            assertEquals(Arrays.asList("ALL"), options(form.vehicleModelLayout));

            AsynRestClient.retrieveParamUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            SearchCompanySparePartsActivity failedForm = build(SearchCompanySparePartsActivity.class, formIntent);
            AppTesting.waitForText(failedForm, GENERIC);
            assertEquals(Arrays.asList("ALL"), options(failedForm.vehicleBrandLayout));

            AsynRestClient.searchSparePartsUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            CompanySparePartsListActivity failedList = build(CompanySparePartsListActivity.class, listIntent);
            AppTesting.waitForText(failedList, GENERIC);
            assertEquals(0, failedList.listView.getCount());
        } finally {
            AsynRestClient.retrieveParamUrl = params;
            AsynRestClient.retrieveVehicleModelUrl = models;
            AsynRestClient.searchSparePartsUrl = search;
        }

        AppTesting.noNetwork();
        SearchCompanySparePartsActivity offlineForm = build(SearchCompanySparePartsActivity.class, formIntent);
        AppTesting.waitForText(offlineForm, NO_INTERNET);
        assertEquals("Epsilon Workshop", offlineForm.companyNameTextView.getText().toString());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(AppTesting.texts(offlineForm).contains(NO_INTERNET));
        pick(offlineForm.vehicleBrandLayout, "ALL");
        AppTesting.waitForText(offlineForm, NO_INTERNET);

        CompanySparePartsListActivity offlineList = build(CompanySparePartsListActivity.class, listIntent);
        AppTesting.waitForText(offlineList, NO_INTERNET);
        assertEquals(0, offlineList.listView.getCount());
    }

    // ---------------------------------------------------------------- helpers

    /** The company's detail screen, then its right button, then the form once its lists have arrived. */
    private static SearchCompanySparePartsActivity openForm(String companyId) {
        CompanyDetailActivity detail = build(CompanyDetailActivity.class,
                new Intent(AppTesting.app(), CompanyDetailActivity.class).putExtra("CompanyId", companyId));
        AppTesting.waitFor(() -> !detail.cdnameStr.isEmpty());
        detail.navigationBarRightButton.performClick();
        SearchCompanySparePartsActivity form = next(detail, SearchCompanySparePartsActivity.class);
        AppTesting.waitFor(() -> form.mainProductNameList.size() > 1);
        return form;
    }

    private static CompanySparePartsListActivity results(SearchCompanySparePartsActivity form) {
        CompanySparePartsListActivity list = next(form, CompanySparePartsListActivity.class);
        AppTesting.waitFor(() -> list.listView.getCount() > 0 || AppTesting.texts(list).contains("No result found"));
        return list;
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return build(type, intent);
    }

    /** Each row as shown: image file, description, vehicle brand, vehicle model, product brand. */
    private static List<List<String>> rows(CompanySparePartsListActivity list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.listView.getCount(); i++) {
            View row = list.listView.getAdapter().getView(i, null, list.listView);
            String image = glideModel(row.findViewById(R.id.item_imageview));
            rows.add(Arrays.asList(image.substring(AsynRestClient.productImagePath.length()), text(row, R.id.description_textview),
                    text(row, R.id.vehicle_brand_textview), text(row, R.id.vehicle_model_textview), text(row, R.id.product_brand_textview)));
        }
        return rows;
    }

    private static List<String> descriptions(CompanySparePartsListActivity list) {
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
        android.support.v4.widget.SwipeRefreshLayout layout = activity.findViewById(R.id.swipe_refresh_layout);
        try {
            Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the picker behind the row, returns its entries as shown and closes it. */
    private static List<String> options(View row) {
        ListView list = openPicker(row);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.close_imageview).performClick();
        return shown;
    }

    /** Opens the picker behind the row and taps the entry shown as label. */
    private static void pick(View row, String label) {
        ListView list = openPicker(row);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        fail(label + " is not offered");
    }

    private static ListView openPicker(View row) {
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        return dialog.findViewById(R.id.list_view);
    }
}
