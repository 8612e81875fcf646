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

/** The spare-parts search form, opened from Home's spare-parts button. */
@RunWith(RobolectricTestRunner.class)
public class SearchSparePartsActivityTest {

    private static final String NO_INTERNET = "No internet connection. Please check your network and try again.";
    private static final String GENERIC = "Something went wrong. Please try again later.";

    @Before
    public void setUp() {
        AppTesting.server();
        AppTesting.grantAll();
    }

    @Test
    public void formLoadsPickListsReloadsStatesAreasModelsAndResets() {
        SearchSparePartsActivity form = openForm();

        assertEquals("Malaysia", text(form.countryTextView));
        assertEquals(Arrays.asList("MALAYSIA", "SINGAPORE"), options(form.countryLayout));
        assertEquals(Arrays.asList("ALL", "SELANGOR", "JOHOR", "PENANG"), options(form.stateLayout));
        assertEquals(Arrays.asList("ALL", "TOYOTA", "HONDA", "NISSAN", "PERODUA"), options(form.vehicleBrandLayout));
        assertEquals(Arrays.asList("ALL", "BOSCH", "DENSO", "NGK", "BREMBO", "KYB"), options(form.productBrandLayout));
        assertEquals(Arrays.asList("ALL", "ENGINE PARTS", "BRAKE SYSTEM", "SUSPENSION", "ELECTRICAL", "FILTERS"),
                options(form.mainProductLayout));

        pick(form.countryLayout, "SINGAPORE");
        AppTesting.waitFor(() -> form.stateNameList.contains("Central"));
        assertEquals("SINGAPORE", text(form.countryTextView));
        assertEquals(Arrays.asList("ALL", "CENTRAL", "EAST"), options(form.stateLayout));

        pick(form.stateLayout, "CENTRAL");
        AppTesting.waitFor(() -> form.areaNameList.contains("Orchard"));
        assertEquals("CENTRAL", text(form.stateTextView));
        assertEquals(Arrays.asList("ALL", "ORCHARD"), options(form.areaLayout));

        pick(form.vehicleBrandLayout, "HONDA");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Civic"));
        assertEquals("HONDA", text(form.vehicleBrandTextView));
        assertEquals(Arrays.asList("ALL", "CIVIC", "CITY", "ACCORD"), options(form.vehicleModelLayout));

        pick(form.areaLayout, "ORCHARD");
        pick(form.vehicleModelLayout, "CITY");
        pick(form.productBrandLayout, "BREMBO");
        pick(form.mainProductLayout, "FILTERS");
        form.descriptionEditText.setText("filter");
        assertEquals(Arrays.asList("SINGAPORE", "CENTRAL", "ORCHARD", "HONDA", "CITY", "BREMBO", "FILTERS"), picks(form));

        form.resetLayout.performClick();
        assertEquals(Arrays.asList("MALAYSIA", "ALL", "ALL", "ALL", "ALL", "ALL", "ALL"), picks(form));
        assertEquals("", text(form.descriptionEditText));
    }

    @Test
    public void dependentPicksGoBackToAllAndAllStateListsTheWholeCountrysAreas() {
        SearchSparePartsActivity form = openForm();

        pick(form.stateLayout, "JOHOR");
        AppTesting.waitFor(() -> form.areaNameList.contains("Johor Bahru"));
        assertEquals(Arrays.asList("ALL", "JOHOR BAHRU", "BATU PAHAT"), options(form.areaLayout));
        pick(form.areaLayout, "BATU PAHAT");
        pick(form.stateLayout, "ALL");
        AppTesting.waitFor(() -> form.areaNameList.contains("Shah Alam"));
        assertEquals("ALL", text(form.areaTextView));
        assertEquals(Arrays.asList("ALL", "SHAH ALAM", "PETALING JAYA", "KLANG", "JOHOR BAHRU", "BATU PAHAT",
                "GEORGE TOWN", "BUTTERWORTH"), options(form.areaLayout));

        pick(form.stateLayout, "PENANG");
        AppTesting.waitFor(() -> form.areaNameList.contains("George Town"));
        pick(form.countryLayout, "SINGAPORE");
        AppTesting.waitFor(() -> form.stateNameList.contains("East"));
        assertEquals("ALL", text(form.stateTextView));

        pick(form.vehicleBrandLayout, "TOYOTA");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Hilux"));
        pick(form.vehicleModelLayout, "HILUX");
        pick(form.vehicleBrandLayout, "NISSAN");
        AppTesting.waitFor(() -> form.vehicleModelNameList.contains("Navara"));
        assertEquals("ALL", text(form.vehicleModelTextView));
        assertEquals(Arrays.asList("ALL", "ALMERA", "NAVARA"), options(form.vehicleModelLayout));
    }

    @Test
    public void failedRequestsShowTheGenericErrorAndNoNetworkSaysSo() {
        HomeActivity home = home();
        home.searchSparePartsLayout.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        SearchSparePartsActivity form = Robolectric.buildActivity(SearchSparePartsActivity.class, intent).setup().get();
        AppTesting.waitFor(() -> form.mainProductNameList.size() > 1);

        String params = AsynRestClient.retrieveParamUrl, states = AsynRestClient.retrieveStateUrl;
        String areas = AsynRestClient.retrieveAreaUrl, models = AsynRestClient.retrieveVehicleModelUrl;
        try {
            AsynRestClient.retrieveStateUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            pick(form.countryLayout, "SINGAPORE");
            AppTesting.waitForText(form, GENERIC);
            assertEquals(Arrays.asList("ALL", "SELANGOR", "JOHOR", "PENANG"), options(form.stateLayout));
            snackbarGone(form);

            AsynRestClient.retrieveAreaUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            pick(form.stateLayout, "JOHOR");
            AppTesting.waitForText(form, GENERIC);
            assertEquals(Arrays.asList("ALL"), options(form.areaLayout));
            snackbarGone(form);

            AsynRestClient.retrieveVehicleModelUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            pick(form.vehicleBrandLayout, "HONDA");
            AppTesting.waitForText(form, GENERIC);
            assertEquals(Arrays.asList("ALL"), options(form.vehicleModelLayout));

            AsynRestClient.retrieveParamUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            SearchSparePartsActivity failed = Robolectric.buildActivity(SearchSparePartsActivity.class, intent).setup().get();
            AppTesting.waitForText(failed, GENERIC);
            assertEquals(Arrays.asList("ALL"), options(failed.vehicleBrandLayout));
        } finally {
            AsynRestClient.retrieveParamUrl = params;
            AsynRestClient.retrieveStateUrl = states;
            AsynRestClient.retrieveAreaUrl = areas;
            AsynRestClient.retrieveVehicleModelUrl = models;
        }

        AppTesting.noNetwork();
        SearchSparePartsActivity offline = Robolectric.buildActivity(SearchSparePartsActivity.class, intent).setup().get();
        AppTesting.waitForText(offline, NO_INTERNET);
        assertEquals(Arrays.asList("ALL"), options(offline.vehicleBrandLayout));
        snackbarGone(offline);
        pick(offline.vehicleBrandLayout, "ALL");
        AppTesting.waitForText(offline, NO_INTERNET);
    }

    // ---------------------------------------------------------------- helpers

    private static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppTesting.waitFor(() -> !home.productGroupIdList.get(0).startsWith("box_"));
        return home;
    }

    /** Home's spare-parts button, then the form once its pick lists have arrived. */
    private static SearchSparePartsActivity openForm() {
        HomeActivity home = home();
        home.searchSparePartsLayout.performClick();
        SearchSparePartsActivity form = next(home, SearchSparePartsActivity.class);
        AppTesting.waitFor(() -> form.mainProductNameList.size() > 1);
        return form;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the long snackbar time out. */
    private static void snackbarGone(Activity activity) {
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(AppTesting.texts(activity).contains(GENERIC) || AppTesting.texts(activity).contains(NO_INTERNET));
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static List<String> picks(SearchSparePartsActivity form) {
        return Arrays.asList(text(form.countryTextView), text(form.stateTextView), text(form.areaTextView),
                text(form.vehicleBrandTextView), text(form.vehicleModelTextView), text(form.productBrandTextView),
                text(form.mainProductTextView));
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
