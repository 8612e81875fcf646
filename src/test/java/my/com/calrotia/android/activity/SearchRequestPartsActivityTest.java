/*
 * Drives the request-parts search screen end to end against the test server: each test reaches it
 * the way a user does, from Home through the request list. It checks what the country, state, area
 * and vehicle-brand pick dialogs offer and how a country reloads states and a state reloads areas.
 * It also reads back the four ids the Search button puts on the intent that opens the list.
 * Failure cases swap a static AsynRestClient URL and restore it in a finally block, because the
 * field is shared by every later test in the run. The helpers open each pick dialog, read its rows
 * and close it again, so it can be opened once more.
 */
package my.com.calrotia.android.activity;

import android.app.Dialog;
import android.content.Intent;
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
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchRequestPartsActivityTest {

    @Before
    public void setUp() {
        AppTesting.server();
        AppTesting.grantAll();
    }

    @Test
    public void loadsTheLookupsReloadsStatesAndAreasAndSearchesOrResets() {
        SearchRequestPartsActivity search = openSearch();
        // The country label is filled only once the parameter lookup has come back, so the
        // assertions below would read empty lists without this wait.
        AppTesting.waitFor(() -> "Malaysia".equals(search.countryTextView.getText().toString()));
        // Dialog rows are upper-cased while the label keeps the server's case, so the label reads
        // "Malaysia" and the row reads "MALAYSIA".
        assertEquals(Arrays.asList("MALAYSIA", "SINGAPORE"), options(search, R.id.country_layout));
        assertEquals(Arrays.asList("ALL", "SELANGOR", "JOHOR", "PENANG"), options(search, R.id.state_layout));
        // With no state chosen yet, the area dialog holds only the ALL row.
        assertEquals(Arrays.asList("ALL"), options(search, R.id.area_layout));
        assertEquals(Arrays.asList("ALL", "TOYOTA", "HONDA", "NISSAN", "PERODUA"), options(search, R.id.vehicle_brand_layout));

        // A country reloads its states; a state loads its areas.
        AppTesting.chooseRow(search, R.id.country_layout, 1);
        // Row 1 is SINGAPORE; its states replace Malaysia's, and ALL stays first.
        AppTesting.waitFor(() -> options(search, R.id.state_layout).equals(Arrays.asList("ALL", "CENTRAL", "EAST")));
        assertEquals("SINGAPORE", search.countryTextView.getText().toString());
        AppTesting.chooseRow(search, R.id.country_layout, 0);
        // Returning to row 0 brings back Malaysia's ALL plus three states, so the state chosen
        // next is SELANGOR.
        AppTesting.waitFor(() -> options(search, R.id.state_layout).size() == 4);
        AppTesting.chooseRow(search, R.id.state_layout, 1);
        AppTesting.waitFor(() -> options(search, R.id.area_layout).equals(Arrays.asList("ALL", "SHAH ALAM", "PETALING JAYA", "KLANG")));
        AppTesting.chooseRow(search, R.id.area_layout, 1);
        // Row 3 of ALL, TOYOTA, HONDA, NISSAN is NISSAN, which matches the last label asserted
        // below.
        AppTesting.chooseRow(search, R.id.vehicle_brand_layout, 3);
        assertEquals(Arrays.asList("MALAYSIA", "SELANGOR", "SHAH ALAM", "NISSAN"), labels(search));

        search.searchLayout.performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        // Rows map to ids: MALAYSIA, SELANGOR, SHAH ALAM and NISSAN send "1", "1", "1" and "3" as
        // the four extras.
        assertEquals(Arrays.asList("1", "1", "1", "3"), Arrays.asList(intent.getStringExtra("SearchCountry"),
                intent.getStringExtra("SearchState"), intent.getStringExtra("SearchCity"), intent.getStringExtra("SearchVehicleBrand")));
        // The list is built from the intent the search screen started, so it queries with exactly
        // these four extras.
        RequestPartsListActivity list = AppTesting.buildActivity(RequestPartsListActivity.class, intent);
        AppTesting.waitFor(() -> list.adapter.getCount() > 0);
        // Only one request matches all four filters, and its id is "8".
        assertEquals(Arrays.asList("8"), list.requestPartsIdList);
        assertEquals(Arrays.asList("Navara", "Nissan", "Fuel pump", "Shah Alam Selangor", "2024-03-08 09:00:00"), AppTesting.texts(list));

        // Reset puts every filter back to its first row, and the search then asks for the whole country.
        search.resetLayout.performClick();
        // Reset leaves the country on its first row, but the label now shows the server's case;
        // state, area and brand go back to ALL.
        assertEquals(Arrays.asList("Malaysia", "ALL", "ALL", "ALL"), labels(search));
        search.searchLayout.performClick();
        intent = shadowOf(search).getNextStartedActivity();
        // ALL sends an empty string, so only the country id "1" narrows the search.
        assertEquals(Arrays.asList("1", "", "", ""), Arrays.asList(intent.getStringExtra("SearchCountry"),
                intent.getStringExtra("SearchState"), intent.getStringExtra("SearchCity"), intent.getStringExtra("SearchVehicleBrand")));
        RequestPartsListActivity all = AppTesting.buildActivity(RequestPartsListActivity.class, intent);
        // A country-only search fills the list with ten rows.
        AppTesting.waitFor(() -> all.adapter.getCount() == 10);
    }

    @Test
    public void withoutANetworkSearchAndCountryChangeOnlySaySo() {
        SearchRequestPartsActivity search = openSearch();
        // Waiting for both country ids makes sure the lookups finished before the network is
        // switched off.
        AppTesting.waitFor(() -> search.countryIdList.size() == 2);
        AppTesting.noNetwork();

        search.searchLayout.performClick();
        // Search with no network shows the no-internet message and starts no activity, so the next
        // assertion finds null.
        AppTesting.waitForText(search, search.getString(R.string.error_no_internet_connection));
        assertNull(shadowOf(search).getNextStartedActivity());

        AppTesting.chooseRow(search, R.id.country_layout, 1);
        // Gives any reload a second to run; the state list must still be Malaysia's, because a
        // country change does not fetch states while offline.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("ALL", "SELANGOR", "JOHOR", "PENANG"), options(search, R.id.state_layout));
    }

    @Test
    public void failedLookupsShowTheGenericErrorAndKeepTheLists() {
        // Keeps the real lookup URL so the finally block can put it back for the following tests.
        String params = AsynRestClient.retrieveParamUrl;
        AsynRestClient.retrieveParamUrl = AsynRestClient.webserviceUrl + "nosuchop";
        try {
            SearchRequestPartsActivity search = openSearch();
            AppTesting.waitForText(search, search.getString(R.string.error_generic));
            // With the lookup failed, the country label stays empty while the other three filters
            // keep ALL.
            assertEquals(Arrays.asList("", "ALL", "ALL", "ALL"), labels(search));
            // The brand list keeps only its ALL row when the lookup fails.
            assertEquals(Arrays.asList("ALL"), options(search, R.id.vehicle_brand_layout));
        } finally {
            AsynRestClient.retrieveParamUrl = params;
        }
        // Lets the error snackbar time out, so the generic-error wait further down cannot match
        // the earlier message.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the snackbar's time runs out

        SearchRequestPartsActivity search = openSearch();
        AppTesting.waitFor(() -> search.countryIdList.size() == 2);
        String areas = AsynRestClient.retrieveAreaUrl;
        AsynRestClient.retrieveAreaUrl = AsynRestClient.webserviceUrl + "nosuchop";
        try {
            // Row 2 is JOHOR; its area request goes to the broken URL.
            AppTesting.chooseRow(search, R.id.state_layout, 2);
            AppTesting.waitForText(search, search.getString(R.string.error_generic));
            // The chosen state is kept even though its areas failed to load.
            assertEquals("JOHOR", search.stateTextView.getText().toString());
            assertEquals(Arrays.asList("ALL"), options(search, R.id.area_layout));
        } finally {
            AsynRestClient.retrieveAreaUrl = areas;
        }
    }

    @Test
    public void anotherCountryOrStateDropsTheOldStateAndAreaEvenWhenItsAnswerCannotBeRead() {
        SearchRequestPartsActivity search = openSearch();
        AppTesting.waitFor(() -> search.countryIdList.size() == 2);
        // Row 1 is SELANGOR, whose areas are ALL plus three, four ids in all.
        AppTesting.chooseRow(search, R.id.state_layout, 1);
        AppTesting.waitFor(() -> search.areaIdList.size() == 4);
        AppTesting.chooseRow(search, R.id.area_layout, 3);
        AppTesting.chooseRow(search, R.id.country_layout, 1);
        // The name list holds the server's case ("Central"), while the dialog shows "CENTRAL".
        AppTesting.waitFor(() -> search.stateNameList.equals(Arrays.asList("ALL", "Central", "East")));
        assertEquals(Arrays.asList("SINGAPORE", "ALL", "ALL", "ALL"), labels(search));
        // A new country drops the state and area chosen under the old one, so only country id "2"
        // is sent.
        assertEquals(Arrays.asList("2", "", "", ""), searched(search));

        // Areas, then states, whose answers cannot be read: ALL stays selected in each.
        AppTesting.chooseRow(search, R.id.state_layout, 2);
        // Row 2 is EAST, whose area list holds ALL plus one area.
        AppTesting.waitFor(() -> search.areaIdList.size() == 2);
        AppTesting.chooseRow(search, R.id.area_layout, 1);
        String areas = AsynRestClient.retrieveAreaUrl, states = AsynRestClient.retrieveStateUrl;
        // The area and state URLs are swapped, so each answer has the other lookup's shape and
        // cannot be read as the expected list.
        AsynRestClient.retrieveAreaUrl = AsynRestClient.webserviceUrl + "rtvstates";
        AsynRestClient.retrieveStateUrl = AsynRestClient.webserviceUrl + "rtvareas";
        try {
            AppTesting.chooseRow(search, R.id.state_layout, 1);
            AppTesting.waitForAllAnswers();
            // The new state id "4" is sent, but the area falls back to ALL ("") although its area
            // list could not be read.
            assertEquals(Arrays.asList("2", "4", "", ""), searched(search));
            AppTesting.chooseRow(search, R.id.country_layout, 0);
            AppTesting.waitForAllAnswers();
            // Back on row 0 the country id is "1"; the state goes back to ALL even though the
            // swapped state answer could not be read.
            assertEquals(Arrays.asList("1", "", "", ""), searched(search));
        } finally {
            AsynRestClient.retrieveAreaUrl = areas;
            AsynRestClient.retrieveStateUrl = states;
        }
    }

    @Test
    public void lookupsWithoutTheirCountrySectionLeaveResetAndSearchWorking() throws Exception {
        String params = AsynRestClient.retrieveParamUrl;
        // Serves lookups whose sections hold empty data and which have no country section, so the
        // country list stays empty.
        AsynRestClient.retrieveParamUrl = AppTesting.served("{\"businesstype\":{\"data\":[]},"
                + "\"sparepartstype\":{\"data\":[]},\"vehiclebrand\":{\"data\":[]},\"mainproduct\":{\"data\":[]},\"productbrand\":{\"data\":[]}}");
        try {
            SearchRequestPartsActivity search = openSearch();
            AppTesting.waitForAllAnswers();
            search.resetLayout.performClick();
            // With no country row to reset to, all four extras are empty strings, and Search still
            // starts the list.
            assertEquals(Arrays.asList("", "", "", ""), searched(search));
        } finally {
            AsynRestClient.retrieveParamUrl = params;
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Taps search: the country, state, city and vehicle brand the list is opened with. */
    private static List<String> searched(SearchRequestPartsActivity search) {
        // Each call consumes the next started intent, so every Search click must be read before
        // the next one.
        search.searchLayout.performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        return Arrays.asList(intent.getStringExtra("SearchCountry"), intent.getStringExtra("SearchState"),
                intent.getStringExtra("SearchCity"), intent.getStringExtra("SearchVehicleBrand"));
    }

    /** Home → request list → its search box, each with the intent the screen before sends. */
    private static SearchRequestPartsActivity openSearch() {
        // The three screens are built in order, each from the intent the one before started,
        // matching how a user gets there.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.request_parts_layout).performClick();
        RequestPartsListActivity list = AppTesting.buildActivity(RequestPartsListActivity.class, shadowOf(home).getNextStartedActivity());
        list.navigationBarSearchEditText.performClick();
        return AppTesting.buildStartedActivity(list, SearchRequestPartsActivity.class);
    }

    /**
     * The four filter labels in the order country, state, area, vehicle brand.
     */
    private static List<String> labels(SearchRequestPartsActivity search) {
        return Arrays.asList(search.countryTextView.getText().toString(), search.stateTextView.getText().toString(),
                search.areaTextView.getText().toString(), search.vehicleBrandTextView.getText().toString());
    }

    /** The rows of the selection dialog the filter opens (closed again with its close button). */
    private static List<String> options(SearchRequestPartsActivity search, int layout) {
        // Clicking the filter's layout opens its dialog, and getLatestDialog returns that newest
        // one.
        search.findViewById(layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView rows = dialog.findViewById(R.id.list_view);
        List<String> out = new ArrayList<>();
        // Builds each row through the adapter, so the text is read as the dialog would show it.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            out.add(((TextView) rows.getAdapter().getView(i, null, rows)).getText().toString());
        }
        // Closing the dialog keeps it from covering the next click.
        dialog.findViewById(R.id.close_imageview).performClick();
        return out;
    }
}
