/*
 * Robolectric tests drive the company registration form end to end against a database the tests
 * query with plain JDBC through AppTesting.db(). Each test opens the form by tapping the home
 * screen's join layout, waits for the lookup lists, then taps section headers, pick dialogs, tags,
 * the logo chooser and the register button, and checks views, dialogs, snackbars and stored rows.
 * Company rows with ids above the seed's highest id, and their contact and company_type rows, are
 * deleted after each test. Some tests swap static URL fields of AsynRestClient or static fields of
 * the nested Gallery provider, and restore them in finally blocks so later tests see the normal
 * values.
 */
package my.com.calrotia.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import my.com.calrotia.android.AppTesting;
import my.com.calrotia.android.R;
import my.com.calrotia.android.data.AppDelegate;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.data.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompanyRegistrationActivityTest {

    /**
     * Exact texts the form is expected to show; they are compared with what appears on screen, so
     * any change to the app's wording must be made here too.
     */
    private static final String SUCCESS = "Thank you! Your company registration has been submitted. We will review it and get back to you soon.";
    private static final String NO_INTERNET = "No internet connection. Please check your network and try again.";
    private static final String GENERIC = "Something went wrong. Please try again later.";

    /** The last company of the seed: the companies a test registers come after it. */
    private long lastSeededCompany;

    @Before
    public void setUp() throws Exception {
        AppTesting.server();
        // MAX(id) is read again before each test, so the cleanup threshold follows whatever the
        // seed holds at that moment; on an empty company table MAX gives NULL, query returns a
        // null string and Long.parseLong throws.
        lastSeededCompany = Long.parseLong(query("SELECT MAX(id) FROM company").get(0));
    }

    /** Removes the companies the test registered, so that other classes' searches find the seed's alone. */
    @After
    public void removeRegisteredCompanies() throws Exception {
        try (Connection c = AppTesting.db()) {
            // Rows that point at a company are deleted before the companies themselves, and all
            // three statements use the same threshold.
            for (String sql : new String[]{"DELETE FROM contact WHERE company_id > ?", "DELETE FROM company_type WHERE company_id > ?",
                    "DELETE FROM company WHERE id > ?"}) {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.setLong(1, lastSeededCompany);
                    ps.executeUpdate();
                }
            }
        }
    }

    @Test
    public void formLoadsTagsCountriesAndStatesWithSectionsCollapsedThatHeadersToggle() {
        CompanyRegistrationActivity reg = open();
        // tags reads texts in child order, so these lists also check the order in which the lookup
        // results are laid out.
        assertEquals(Arrays.asList("Retailer", "Wholesaler", "Workshop", "Distributor"), tags(reg.businessTypeFlowLayout));
        assertEquals(Arrays.asList("Original", "Replacement", "Used", "Reconditioned"), tags(reg.sparePartsTypeFlowLayout));
        assertEquals(Arrays.asList("Toyota", "Honda", "Nissan", "Perodua"), tags(reg.vehicleBrandFlowLayout));
        assertEquals(Arrays.asList("Engine Parts", "Brake System", "Suspension", "Electrical", "Filters"), tags(reg.mainProductFlowLayout));
        assertEquals(Arrays.asList("Bosch", "Denso", "NGK", "Brembo", "KYB"), tags(reg.productBrandFlowLayout));
        assertEquals("Malaysia", reg.countryEditText.getText().toString());
        // rows taps the field, which opens the pick dialog, so each rows call must be followed by
        // closeDialog or a pick before the next dialog is opened.
        assertEquals(Arrays.asList("MALAYSIA", "SINGAPORE"), rows(reg.countryEditText));
        // closeDialog returns isShowing after the close icon is tapped, so false means the dialog
        // was dismissed.
        assertFalse(closeDialog(reg));
        assertEquals(Arrays.asList("SELANGOR", "JOHOR", "PENANG"), rows(reg.stateEditText));
        closeDialog(reg);

        LinearLayout[] headers = {reg.businessTypeClickLayout, reg.sparepartsTypeClickLayout, reg.vehicleBrandClickLayout,
                reg.mainProductClickLayout, reg.productBrandClickLayout};
        LinearLayout[] sections = {reg.businessTypeShowLayout, reg.sparepartsTypeShowLayout, reg.vehicleBrandShowLayout,
                reg.mainProductShowLayout, reg.productBrandShowLayout};
        ImageView[] arrows = {reg.businessTypeImageView, reg.sparepartsTypeImageView, reg.vehicleBrandImageView,
                reg.mainProductImageView, reg.productBrandImageView};
        // Each of the five sections starts collapsed with the down arrow; one header tap expands
        // it with the up arrow and a second collapses it again, which shows the header toggles
        // rather than only opening.
        for (int i = 0; i < 5; i++) {
            assertSection(sections[i], arrows[i], View.GONE, R.drawable.down_arrow_icon);
            headers[i].performClick();
            assertSection(sections[i], arrows[i], View.VISIBLE, R.drawable.up_arrow_icon);
            headers[i].performClick();
            assertSection(sections[i], arrows[i], View.GONE, R.drawable.down_arrow_icon);
        }
    }

    @Test
    public void countryStateAndAreaArePickedAndEachPickEmptiesWhatDependsOnIt() {
        CompanyRegistrationActivity reg = open();
        // Starts from a complete state and area pick, so the later country and state picks can be
        // seen to clear the values that depend on them.
        pickState(reg, "JOHOR", "BATU PAHAT");
        assertEquals(Arrays.asList("JOHOR BAHRU", "BATU PAHAT"), rows(reg.cityEditText));
        closeDialog(reg);

        pick(reg.countryEditText, "SINGAPORE");
        assertEquals("SINGAPORE", reg.countryEditText.getText().toString());
        assertEquals("", reg.stateEditText.getText().toString());
        assertEquals("", reg.cityEditText.getText().toString());
        // The new state list arrives asynchronously; the wait avoids reading the dialog before the
        // list is replaced. The list holds "Central" while the dialog row reads "CENTRAL", so
        // names are shown upper-cased.
        AppTesting.waitFor(() -> reg.stateNameList.contains("Central"));
        assertEquals(Arrays.asList("CENTRAL", "EAST"), rows(reg.stateEditText));
        closeDialog(reg);

        pickState(reg, "EAST", "TAMPINES");
        // Changing the state after an area was chosen must empty the city field and reload the
        // areas for the new state.
        pick(reg.stateEditText, "CENTRAL");
        assertEquals("CENTRAL", reg.stateEditText.getText().toString());
        assertEquals("", reg.cityEditText.getText().toString());
        // Without this wait the city dialog could still show the previous state's areas.
        AppTesting.waitFor(() -> reg.areaNameList.contains("Orchard"));
        assertEquals(Arrays.asList("ORCHARD"), rows(reg.cityEditText));
    }

    @Test
    public void emptyFieldsShowTheirErrorsAndEmptyKindsOneSnackbarAndNothingIsSent() throws Exception {
        CompanyRegistrationActivity reg = open();
        // Company count before any tap; the last assertion checks that none of the three register
        // taps added a row.
        long before = count();
        reg.registerButton.performClick();
        EditText[] required = {reg.companyNameEditText, reg.companyRegNoEditText, reg.telephoneEditText, reg.mainContactNameEditText,
                reg.addressEditText, reg.stateEditText, reg.cityEditText, reg.postcodeEditText, reg.personInChargeHandphoneEditText};
        String[] errors = {"Company Name cannot be blank", "Company Registration Number cannot be blank", "Telephone cannot be blank",
                "Main contact name cannot be blank", "Address cannot be blank", "You need to select a state", "You need to select an city",
                "Postcode cannot be blank", "Person in charge handphone cannot be blank"};
        for (int i = 0; i < required.length; i++) {
            // String.valueOf turns a missing error into the text "null", so a field without an
            // error fails with a readable mismatch rather than a NullPointerException.
            assertEquals(errors[i], String.valueOf(required[i].getError()));
        }
        // Country already holds the default Malaysia, so it must carry no error.
        assertNull(reg.countryEditText.getError());
        // All five kind lines share one snackbar text, each ending with a newline; a list with one
        // element means exactly one snackbar is visible.
        assertEquals(Arrays.asList(kindLine("Business Type") + kindLine("Spareparts Type") + kindLine("Vehicle Brand")
                + kindLine("Product Category") + kindLine("Product Brand")), snackbars(reg));

        // A tag or an "other" text satisfies a kind (fill types a vehicle brand but taps none);
        // a kind left without either still stops the form.
        fill(reg, "REG-V1");
        // fill already tapped the first product brand tag, so this tap deselects it; with its
        // Other text emptied as well, product brand is the only kind left unsatisfied.
        reg.productBrandFlowLayout.getChildAt(0).performClick();
        reg.productBrandOtherEditText.setText("");
        reg.registerButton.performClick();
        assertEquals(Arrays.asList(kindLine("Product Brand")), snackbars(reg));
        // Every required field is now filled, so the errors from the first tap must be cleared by
        // the new validation.
        for (EditText field : required) {
            assertNull(field.getError());
        }

        // With every kind chosen (Bosch tapped again), one empty field alone still sends nothing.
        reg.productBrandFlowLayout.getChildAt(0).performClick();
        reg.postcodeEditText.setText("");
        reg.registerButton.performClick();
        assertEquals("Postcode cannot be blank", String.valueOf(reg.postcodeEditText.getError()));
        // Still the single earlier snackbar with the same text: this tap adds no kind line because
        // every kind is now satisfied.
        assertEquals(Arrays.asList(kindLine("Product Brand")), snackbars(reg));
        assertEquals(before, count());
    }

    @Test
    public void logoFromGalleryOrCameraIsResizedShownAndRemovable() throws Exception {
        CompanyRegistrationActivity reg = open();
        ShadowActivity shadow = shadowOf(reg);
        // The resize keeps the aspect ratio and brings the longer side to 1024: a 3000 x 1500
        // picture gives 1024 x 1500 * 1024 / 3000 = 512.
        fromGallery(reg, 3000, 1500);
        assertEquals(View.VISIBLE, reg.closeButtonImageView.getVisibility());
        assertResized(1024, 512);
        // Passing null waits for any loaded picture.
        Drawable logo = shownAfter(reg, null);
        reg.closeButtonImageView.performClick();
        assertEquals(View.GONE, reg.closeButtonImageView.getVisibility());
        // Removing the logo must replace the shown picture with another drawable, which is kept so
        // the camera result can be told apart from it.
        Drawable empty = shownAfter(reg, logo);

        // The camera asks for its permission first and opens only once it is granted.
        chooseSource(reg, 1);
        // Before the permission is granted, tapping camera only requests it with the activity's
        // request code.
        assertEquals(reg.PERMISSIONS_REQUEST_CAMERA, shadow.getLastRequestedPermission().requestCode);
        // Drains every started activity, checking none is an image capture and leaving the queue
        // empty for the later checks.
        for (ShadowActivity.IntentForResult i; (i = shadow.getNextStartedActivityForResult()) != null; ) {
            assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(i.intent.getAction()));
        }
        shadowOf(AppTesting.app()).grantPermissions(Manifest.permission.CAMERA);
        // With read-only storage there is nowhere to write the photo, so the form shows its
        // message and starts no activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        chooseSource(reg, 1);
        AppTesting.waitForText(reg, "Unable to open the camera. Please check that storage is available.");
        assertNull(shadow.getNextStartedActivityForResult());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        chooseSource(reg, 1);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The output Uri comes from the app's content provider; its path minus the
        // "/external_files" prefix is resolved under external storage, where the test writes the
        // photo as a camera app would.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("my.com.calrotia.android.provider", output.getAuthority());
        File photo = new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/external_files", ""));
        // A 800 x 2400 photo has its longer side, the height, brought to 1024, and its width to
        // 800 * 1024 / 2400 = 341.33, kept as 341.
        image(photo, 800, 2400);
        // Null result data, as camera apps return when EXTRA_OUTPUT is given; the form must read
        // the photo from the Uri it passed.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, reg.closeButtonImageView.getVisibility());
        assertResized(341, 1024);
        shownAfter(reg, empty);
    }

    @Test
    public void aGalleryAnswerWithoutAPathLeavesTheLogoAndSaysSo() throws Exception {
        CompanyRegistrationActivity reg = open();
        try {
            // No cursor, no row, then a row without the DATA column.
            for (int rows = -1; rows <= 1; rows++) {
                Gallery.rows = rows;
                Gallery.column = rows == 1 ? "_id" : null;
                fromGallery(reg, 300, 300);
                assertEquals(View.GONE, reg.closeButtonImageView.getVisibility());
                // For every case that produced a cursor, the form must have closed it; with rows
                // -1 there is no cursor to check.
                assertTrue(rows < 0 || Gallery.last.isClosed());
            }
            // The generic error has to appear; the check does not count how many times it was
            // shown.
            AppTesting.waitForText(reg, GENERIC);
        } finally {
            // Gallery's fields are static and shared by every test that picks from the gallery, so
            // they are reset even when an assertion fails.
            Gallery.rows = 1;
            Gallery.column = null;
        }
    }

    @Test
    public void registerWithLogoUploadsItFirstAndStoresEveryFieldThenOkGoesBack() throws Exception {
        CompanyRegistrationActivity reg = open();
        // nanoTime keeps the registration number distinct from any other test's, since a repeated
        // number is refused as already registered.
        String regno = "REG-T" + System.nanoTime();
        Map<String, String> sent = fill(reg, regno);
        fromGallery(reg, 600, 400);
        reg.registerButton.performClick();
        AppTesting.waitForText(reg, SUCCESS);

        Map<String, String> stored = company(regno);
        for (Map.Entry<String, String> e : sent.entrySet()) {
            // Contact fields are stored in the contact table, not as company columns; they are
            // checked separately below.
            if (!e.getKey().startsWith("contact-")) {
                assertEquals(e.getKey(), e.getValue(), stored.get(e.getKey()));
            }
        }
        // The seed's ids for the picked area, state and country, plus the device info the app
        // reports.
        assertEquals(Arrays.asList("5", "2", "1", Utility.getDeviceInfo()),
                Arrays.asList(stored.get("city_id"), stored.get("state_id"), stored.get("country_id"), stored.get("device_info")));
        String id = stored.get("id");
        // Type ids follow tag positions plus one: business type positions 0 and 2 give 1 and 3,
        // spare parts position 1 gives 2, main product position 4 gives 5, product brand position
        // 0 gives 1, and no vehicle brand tag was tapped. Rows are sorted by kind, then type id.
        assertEquals(Arrays.asList("businesstype 1", "businesstype 3", "mainproduct 5", "productbrand 1", "sparepartstype 2"),
                query("SELECT kind || ' ' || type_id FROM company_type WHERE company_id = ? ORDER BY kind, type_id", id));
        assertEquals(Arrays.asList("Sales One 012-1", "Sales Two 012-2", "Sales Three 012-3"),
                query("SELECT full_name || ' ' || phone FROM contact WHERE company_id = ? ORDER BY id", id));
        String logo = stored.get("logo");
        // The assertion message is the stored name, so a mismatch shows what was stored; the name
        // must be 32 lowercase hex digits with a .jpg extension.
        assertTrue(logo, logo.matches("[0-9a-f]{32}\\.jpg"));
        // A 200 from the logo URL shows the uploaded file is served under the stored name.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(AsynRestClient.companyLogoPath + logo).openConnection()).getResponseCode());

        // The success snackbar's action closes the form.
        reg.findViewById(R.id.snackbar_action).performClick();
        assertTrue(reg.isFinishing());
    }

    @Test
    public void withoutLogoTheFormAloneIsSentARefusalShowsTheErrorsAndAFailedUploadSendsNothing() throws Exception {
        CompanyRegistrationActivity reg = open();
        String regno = "REG-N" + System.nanoTime();
        fill(reg, regno);
        reg.registerButton.performClick();
        AppTesting.waitForText(reg, SUCCESS);
        // Without a logo the column holds an empty string, not NULL.
        assertEquals("", company(regno).get("logo"));

        CompanyRegistrationActivity again = open();
        fill(again, regno);
        fromGallery(again, 300, 300);
        again.registerButton.performClick();
        // The same registration number is refused with a message that names it, even though a logo
        // was uploaded first.
        AppTesting.waitForText(again, "Registration number " + regno + " is already registered.");
        assertFalse(AppTesting.texts(again).contains(SUCCESS));
        // The logo removed after the refusal is not stored with the corrected form.
        again.closeButtonImageView.performClick();
        again.companyRegNoEditText.setText(regno + "-L");
        again.registerButton.performClick();
        AppTesting.waitForText(again, SUCCESS);
        assertEquals("", company(regno + "-L").get("logo"));

        long before = count();
        String upload = AsynRestClient.uploadUrl;
        // An unknown operation makes the upload fail; the form must then stop before sending the
        // registration.
        AsynRestClient.uploadUrl = AsynRestClient.webserviceUrl + "nosuchopcode&putfolder=";
        try {
            CompanyRegistrationActivity failing = open();
            fill(failing, regno + "-U");
            fromGallery(failing, 300, 300);
            failing.registerButton.performClick();
            // The chooser is also an AlertDialog, so the wait lasts until the newest alert dialog
            // carries the upload error.
            AppTesting.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Unable to upload the image file. Please try again.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            assertEquals("ERROR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        } finally {
            AsynRestClient.uploadUrl = upload;
        }
        // Compared with the count taken before the failing upload, so no company row was added.
        assertEquals(before, count());
    }

    @Test
    public void introducerIsRememberedAndFilledInTheNextTimeTheFormOpens() {
        CompanyRegistrationActivity reg = open();
        fill(reg, "REG-I" + System.nanoTime());
        reg.registerButton.performClick();
        AppTesting.waitForText(reg, SUCCESS);

        CompanyRegistrationActivity next = open();
        // Values typed by fill before the successful registration must appear in the newly opened
        // form.
        assertEquals("Intro Person", next.introducedByEditText.getText().toString());
        assertEquals("Intro Sdn Bhd", next.introducerCompanyEditText.getText().toString());
        assertEquals("019-7654321", next.introducerHandphoneEditText.getText().toString());
    }

    @Test
    public void withoutNetworkRegisterShowsNoInternetAndSendsNothing() throws Exception {
        CompanyRegistrationActivity reg = open();
        fill(reg, "REG-X" + System.nanoTime());
        // Counted after fill so the check covers only the register tap.
        long before = count();
        // The network is switched off only after the form's lookups have loaded.
        AppTesting.noNetwork();
        reg.registerButton.performClick();
        AppTesting.waitForText(reg, NO_INTERNET);
        assertEquals(before, count());
    }

    @Test
    public void failedLookupsAndRegistrationShowTheGenericError() throws Exception {
        String params = AsynRestClient.retrieveParamUrl, states = AsynRestClient.retrieveStateUrl;
        String areas = AsynRestClient.retrieveAreaUrl, register = AsynRestClient.registerCompanyUrl;
        String unknown = AsynRestClient.webserviceUrl + "nosuchopcode";
        try {
            AsynRestClient.retrieveParamUrl = unknown;
            // openOnly is used because open waits for product brand tags, which never appear when
            // the parameter lookup fails.
            CompanyRegistrationActivity noParams = openOnly();
            AppTesting.waitForText(noParams, GENERIC);
            assertEquals(0, noParams.businessTypeFlowLayout.getChildCount());
            // Restored at once so the following open calls get their tags; the finally block
            // restores it again on failure.
            AsynRestClient.retrieveParamUrl = params;

            CompanyRegistrationActivity form = open();
            String regno = "REG-G" + System.nanoTime();
            fill(form, regno);
            AsynRestClient.registerCompanyUrl = unknown;
            form.registerButton.performClick();
            AppTesting.waitForText(form, GENERIC);
            // company returns an empty map when no row has this registration number.
            assertTrue(company(regno).isEmpty());

            // A failed reload keeps the lists it would have replaced.
            CompanyRegistrationActivity areaForm = open();
            pickState(areaForm, "JOHOR", "BATU PAHAT");
            AsynRestClient.retrieveAreaUrl = unknown;
            pick(areaForm.stateEditText, "PENANG");
            AppTesting.waitForText(areaForm, GENERIC);
            // After the failed reload for Penang, the city dialog still lists Johor's areas.
            assertEquals(Arrays.asList("JOHOR BAHRU", "BATU PAHAT"), rows(areaForm.cityEditText));

            CompanyRegistrationActivity stateForm = open();
            AsynRestClient.retrieveStateUrl = unknown;
            pick(stateForm.countryEditText, "SINGAPORE");
            AppTesting.waitForText(stateForm, GENERIC);
            // After the failed reload for Singapore, the state dialog still lists the Malaysian
            // states.
            assertEquals(Arrays.asList("SELANGOR", "JOHOR", "PENANG"), rows(stateForm.stateEditText));
        } finally {
            AsynRestClient.retrieveParamUrl = params;
            AsynRestClient.retrieveStateUrl = states;
            AsynRestClient.retrieveAreaUrl = areas;
            AsynRestClient.registerCompanyUrl = register;
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the form with the intent Home's "join us" sends and waits for its lookups. */
    private static CompanyRegistrationActivity open() {
        CompanyRegistrationActivity reg = openOnly();
        // The appearance of product brand tags is taken as the sign that the parameter lookup has
        // answered.
        AppTesting.waitFor(() -> reg.productBrandFlowLayout.getChildCount() > 0);
        return reg;
    }

    private static CompanyRegistrationActivity openOnly() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The home screen starts the form itself, so the form receives whatever intent the join
        // tap builds.
        home.joinUsLayout.performClick();
        return AppTesting.buildStartedActivity(home, CompanyRegistrationActivity.class);
    }

    private static List<String> tags(View flow) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ((android.view.ViewGroup) flow).getChildCount(); i++) {
            out.add(((TextView) ((android.view.ViewGroup) flow).getChildAt(i)).getText().toString());
        }
        return out;
    }

    /** Waits until the logo view shows a loaded picture other than the one given. */
    private static Drawable shownAfter(CompanyRegistrationActivity reg, Drawable before) {
        // Compares references, so the same drawable object shown again does not count as a new
        // picture.
        AppTesting.waitFor(() -> reg.companyLogoImageView.getDrawable() != null && reg.companyLogoImageView.getDrawable() != before);
        return reg.companyLogoImageView.getDrawable();
    }

    private static void assertSection(View section, ImageView arrow, int visibility, int arrowRes) {
        assertEquals(visibility, section.getVisibility());
        // The arrow is checked through the resource id the shadow recorded when the drawable was
        // created.
        assertEquals(arrowRes, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    /** Taps a field that opens the pick dialog and returns the rows it shows. */
    private static List<String> rows(EditText field) {
        field.performClick();
        // Reads the newest dialog, which is the one the tap just opened.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter with no view to reuse, and the title text is read
            // from it.
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title_textview)).getText().toString());
        }
        return out;
    }

    private static boolean closeDialog(CompanyRegistrationActivity reg) {
        reg.dialogPopUp.findViewById(R.id.close_imageview).performClick();
        return reg.dialogPopUp.isShowing();
    }

    private static void pick(EditText field, String row) {
        // rows opens the dialog and lists its rows; the assertion message names the row that was
        // not found.
        int i = rows(field).indexOf(row);
        assertTrue(row, i >= 0);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // Clicks the row at its position, passing the position as the id as well.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Picks a state, waits for its areas and picks one of them. */
    private static void pickState(CompanyRegistrationActivity reg, String state, String area) {
        pick(reg.stateEditText, state);
        assertEquals(state, reg.stateEditText.getText().toString());
        assertEquals("", reg.cityEditText.getText().toString());
        // Area names are held in mixed case while the dialog shows them upper-cased, hence the
        // case-blind match.
        AppTesting.waitFor(() -> reg.areaNameList.stream().anyMatch(a -> a.equalsIgnoreCase(area)));
        pick(reg.cityEditText, area);
        assertEquals(area, reg.cityEditText.getText().toString());
    }

    private static String kindLine(String kind) {
        // The exact line the form writes for an unsatisfied kind, including its trailing newline.
        return "Choose at least one of " + kind + " or key in something to Other column\n";
    }

    private static List<String> snackbars(Activity activity) {
        // Runs pending main-thread work so a snackbar posted by the last tap is shown before the
        // view tree is searched.
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        collectSnackbars(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collectSnackbars(View view, List<String> out) {
        // Only snackbar texts that are currently shown are collected, so hidden or dismissed ones
        // are skipped.
        if (view.getId() == R.id.snackbar_text && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectSnackbars(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Fills every field, picks Johor / Batu Pahat and chooses tags (none of Vehicle Brand); returns the columns it fills. */
    private static Map<String, String> fill(CompanyRegistrationActivity reg, String regno) {
        // LinkedHashMap keeps the fill order; the keys are company column names, except the
        // contact- ones.
        Map<String, String> sent = new LinkedHashMap<>();
        Object[] fields = {"name", reg.companyNameEditText, "Test Motor " + regno, "regno", reg.companyRegNoEditText, regno,
                "description", reg.descriptionEditText, "Parts for all", "addr1", reg.addressEditText, "1 Jalan Test",
                "postcode", reg.postcodeEditText, "83000", "phone", reg.telephoneEditText, "07-1234567",
                "fax", reg.faxEditText, "07-7654321", "email", reg.emailEditText, "t@test.example", "url", reg.websiteEditText, "http://t.example",
                "cname", reg.mainContactNameEditText, "Main Person", "person_in_charge", reg.personInChargeNameEditText, "Boss",
                "person_in_charge_handphone", reg.personInChargeHandphoneEditText, "012-9999999",
                "introducer", reg.introducedByEditText, "Intro Person", "introducer_company", reg.introducerCompanyEditText, "Intro Sdn Bhd",
                "introducer_phone", reg.introducerHandphoneEditText, "019-7654321",
                "other_business_type", reg.businessTypeOtherEditText, "Importer", "other_spareparts_type", reg.sparePartsOtherEditText, "OEM",
                "other_vehicle_brand", reg.vehicleBrandOtherEditText, "Proton", "other_main_product", reg.mainProductOtherEditText, "Tyres",
                "other_product_brand", reg.productBrandOtherEditText, "Aisin",
                "contact-name-1", reg.salesContactName1EditText, "Sales One", "contact-mobile-1", reg.salesContactHandphone1EditText, "012-1",
                "contact-name-2", reg.salesContactName2EditText, "Sales Two", "contact-mobile-2", reg.salesContactHandphone2EditText, "012-2",
                "contact-name-3", reg.salesContactName3EditText, "Sales Three", "contact-mobile-3", reg.salesContactHandphone3EditText, "012-3"};
        // fields holds triples of column name, field and value, hence the step of three.
        for (int i = 0; i < fields.length; i += 3) {
            ((EditText) fields[i + 1]).setText((String) fields[i + 2]);
            sent.put((String) fields[i], (String) fields[i + 2]);
        }
        // The area pick comes after the text fields; the tags are then tapped after their headers
        // expand each section, and vehicle brand is left to its Other text alone.
        pickState(reg, "JOHOR", "BATU PAHAT");
        tag(reg.businessTypeClickLayout, reg.businessTypeFlowLayout, 0, 2);
        tag(reg.sparepartsTypeClickLayout, reg.sparePartsTypeFlowLayout, 1);
        tag(reg.mainProductClickLayout, reg.mainProductFlowLayout, 4);
        tag(reg.productBrandClickLayout, reg.productBrandFlowLayout, 0);
        return sent;
    }

    private static void tag(View header, View flow, int... positions) {
        header.performClick();
        // A tag tap toggles selection, so tapping a position twice leaves it unselected.
        for (int p : positions) {
            ((android.view.ViewGroup) flow).getChildAt(p).performClick();
        }
    }

    /** Taps the logo and the source: 0 gallery, 1 camera. */
    private static void chooseSource(CompanyRegistrationActivity reg, int item) {
        reg.companyLogoImageView.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The logo tap must open the chooser titled "Choose Action" before an item is clicked.
        assertEquals("Choose Action", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(item);
    }

    /** Picks a width x height picture in the gallery, as the gallery app returns it. */
    private static void fromGallery(CompanyRegistrationActivity reg, int width, int height) throws Exception {
        // The file name carries the size, so pictures of different sizes do not overwrite each
        // other.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/p" + width + "x" + height + ".png");
        image(picture, width, height);
        Gallery.path = picture.getPath();
        // Registers Gallery under the "media" authority that MediaStore's content URIs use, so the
        // form's query on the picked Uri reaches it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        chooseSource(reg, 0);
        ShadowActivity.IntentForResult pick = shadowOf(reg).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The answer carries the picked Uri with an item id appended; Gallery ignores the Uri and
        // answers with the stored path.
        shadowOf(reg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(pick.intent.getData() + "/7")));
    }

    private static void image(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        // A blank RGB picture of the given size is written as PNG after the folder is created.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    /** The newest picture in the app's temp folder (names carry the time) has the given size. */
    private static void assertResized(int width, int height) throws Exception {
        File[] files = new File(Environment.getExternalStorageDirectory() + AppDelegate.appPath + AppDelegate.tempFolder).listFiles();
        // get() throws if the folder holds no file, which fails the test as well.
        File newest = Arrays.stream(files).max((a, b) -> a.getName().compareTo(b.getName())).get();
        BufferedImage resized = ImageIO.read(newest);
        assertEquals(Arrays.asList(width, height), Arrays.asList(resized.getWidth(), resized.getHeight()));
    }

    private static long count() throws Exception {
        return Long.parseLong(query("SELECT COUNT(*) FROM company").get(0));
    }

    private static Map<String, String> company(String regno) throws Exception {
        Map<String, String> row = new LinkedHashMap<>();
        // Column labels are lowercased so the keys match fill's column names; when no row matches,
        // the map stays empty.
        try (Connection c = AppTesting.db(); PreparedStatement ps = c.prepareStatement("SELECT * FROM company WHERE regno = ?")) {
            ps.setString(1, regno);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getString(i));
                }
            }
        }
        return row;
    }

    private static List<String> query(String sql, Object... args) throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection c = AppTesting.db(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // Parameters are bound from index 1 in the order given.
                ps.setObject(i + 1, args[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Only the first column of each row is kept, read as a string.
                out.add(rs.getString(1));
            }
        }
        return out;
    }

    /** The gallery's media store: answers the picked picture's file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by fromGallery before each pick and read back by query.
         */
        static String path;
        /** -1: no cursor, 0: no row, 1: the path's row, under column if it is set. */
        static int rows = 1;
        /**
         * Null means the cursor uses the projection the form asks for; otherwise it has this
         * single column.
         */
        static String column;
        /**
         * The cursor most recently returned, kept so a test can check that the form closed it.
         */
        static Cursor last;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (rows < 0) {
                return null;
            }
            // The row holds one value, so the form's projection must name exactly one column;
            // MatrixCursor rejects a row whose length differs from its column count.
            MatrixCursor cursor = new MatrixCursor(column == null ? projection : new String[]{column});
            if (rows > 0) {
                cursor.addRow(new Object[]{path});
            }
            // Stored before being returned so the test sees the same cursor object the form
            // received.
            return last = cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every item is reported as a PNG image.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not served: insert returns no Uri, and delete and update below change no
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
