package my.com.calrotia.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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

/** A product group's search form, opened by the group list's right navigation button. */
@RunWith(RobolectricTestRunner.class)
public class SearchProductGroupActivityTest {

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
        assertEquals("1", intent.getStringExtra("ProductGroupId"));
        assertEquals("Popular Parts", intent.getStringExtra("ProductGroupName"));
        SearchProductGroupActivity form = loaded(Robolectric.buildActivity(SearchProductGroupActivity.class, intent).setup().get());

        assertEquals("Popular Parts", text(form.productGroupTextView));
        assertEquals(Arrays.asList("ALL", "TOYOTA", "HONDA", "NISSAN", "PERODUA"), options(form.vehicleBrandLayout));
        assertEquals(Arrays.asList("ALL"), options(form.vehicleModelLayout));
        assertEquals(Arrays.asList("ALL", "BOSCH", "DENSO", "NGK", "BREMBO", "KYB"), options(form.productBrandLayout));
        assertEquals(Arrays.asList("ALL", "ENGINE PARTS", "BRAKE SYSTEM", "SUSPENSION", "ELECTRICAL", "FILTERS"),
                options(form.mainProductLayout));

        pick(form.vehicleBrandLayout, "PERODUA");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Myvi"));
        assertEquals(Arrays.asList("ALL", "MYVI", "AXIA"), options(form.vehicleModelLayout));
        pick(form.vehicleModelLayout, "AXIA");
        pick(form.vehicleBrandLayout, "HONDA");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Civic"));
        assertEquals("ALL", text(form.vehicleModelTextView));
        pick(form.vehicleModelLayout, "CITY");
        pick(form.productBrandLayout, "DENSO");
        pick(form.mainProductLayout, "ENGINE PARTS");
        form.descriptionEditText.setText("hose");
        assertEquals(Arrays.asList("hose", "HONDA", "CITY", "DENSO", "ENGINE PARTS"), fields(form));

        form.resetLayout.performClick();
        assertEquals(Arrays.asList("", "ALL", "ALL", "ALL", "ALL"), fields(form));
    }

    @Test
    public void searchListsOnlyTheGroupsProductsMatchingTheFilters() {
        ProductGroupListActivity list = groupList();
        list.navigationBarRightButton.performClick();
        SearchProductGroupActivity form = loaded(next(list, SearchProductGroupActivity.class));

        pick(form.vehicleBrandLayout, "HONDA");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Civic"));
        pick(form.productBrandLayout, "BREMBO");
        form.searchLayout.performClick();
        // Brake Pad Front Ceramic is a Honda Brembo part too, but not in this group.
        assertEquals(Arrays.asList("Popular Parts", "Brake Pad Rear", "Honda", "City", "Brembo"), AppTesting.texts(results(form)));

        pick(form.productBrandLayout, "DENSO");
        form.searchLayout.performClick();
        assertEquals(Arrays.asList("Radiator Hose Upper", "Ignition Coil"), descriptions(results(form)));

        pick(form.vehicleModelLayout, "CIVIC");
        form.searchLayout.performClick();
        assertEquals(Arrays.asList("Ignition Coil"), descriptions(results(form)));

        form.resetLayout.performClick();
        form.descriptionEditText.setText("filter");
        pick(form.mainProductLayout, "FILTERS");
        form.searchLayout.performClick();
        assertEquals(Arrays.asList("Oil Filter", "Air Filter"), descriptions(results(form)));

        form.descriptionEditText.setText("oil");
        pick(form.mainProductLayout, "ENGINE PARTS");
        form.searchLayout.performClick();
        ProductGroupListActivity none = results(form);
        assertEquals(Arrays.asList("Popular Parts", "No result found"), AppTesting.texts(none));
    }

    @Test
    public void failedRequestsShowTheGenericErrorAndNoNetworkSaysSo() {
        ProductGroupListActivity list = groupList();
        list.navigationBarRightButton.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        SearchProductGroupActivity form = loaded(Robolectric.buildActivity(SearchProductGroupActivity.class, intent).setup().get());

        String params = AsynRestClient.retrieveParamUrl, models = AsynRestClient.retrieveVehicleModelUrl;
        try {
            AsynRestClient.retrieveVehicleModelUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            pick(form.vehicleBrandLayout, "NISSAN");
            AppTesting.waitForText(form, GENERIC);
            assertEquals(Arrays.asList("ALL"), options(form.vehicleModelLayout));

            AsynRestClient.retrieveParamUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            SearchProductGroupActivity failed = Robolectric.buildActivity(SearchProductGroupActivity.class, intent).setup().get();
            AppTesting.waitForText(failed, GENERIC);
            assertEquals(Arrays.asList("ALL"), options(failed.productBrandLayout));
        } finally {
            AsynRestClient.retrieveParamUrl = params;
            AsynRestClient.retrieveVehicleModelUrl = models;
        }

        AppTesting.noNetwork();
        SearchProductGroupActivity offline = Robolectric.buildActivity(SearchProductGroupActivity.class, intent).setup().get();
        AppTesting.waitForText(offline, NO_INTERNET);
        assertEquals(Arrays.asList("ALL"), options(offline.vehicleBrandLayout));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(AppTesting.texts(offline).contains(NO_INTERNET));
        pick(offline.vehicleBrandLayout, "ALL");
        AppTesting.waitForText(offline, NO_INTERNET);
    }

    // ---------------------------------------------------------------- helpers

    /** Home's first box (Popular Parts) and the list it opens. */
    private static ProductGroupListActivity groupList() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppTesting.waitFor(() -> !home.productGroupIdList.get(0).startsWith("box_"));
        home.box1ImageView.performClick();
        ProductGroupListActivity list = next(home, ProductGroupListActivity.class);
        AppTesting.waitFor(() -> list.listView.getCount() > 0);
        return list;
    }

    private static SearchProductGroupActivity loaded(SearchProductGroupActivity form) {
        AppTesting.waitFor(() -> form.mainProductNameList.size() > 1);
        return form;
    }

    private static ProductGroupListActivity results(SearchProductGroupActivity form) {
        ProductGroupListActivity list = next(form, ProductGroupListActivity.class);
        AppTesting.waitFor(() -> list.listView.getCount() > 0 || AppTesting.texts(list).contains("No result found"));
        return list;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static List<String> descriptions(ProductGroupListActivity list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.listView.getCount(); i++) {
            View row = list.listView.getAdapter().getView(i, null, list.listView);
            out.add(((TextView) row.findViewById(R.id.description_textview)).getText().toString());
        }
        return out;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static List<String> fields(SearchProductGroupActivity form) {
        return Arrays.asList(text(form.descriptionEditText), text(form.vehicleBrandTextView), text(form.vehicleModelTextView),
                text(form.productBrandTextView), text(form.mainProductTextView));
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
