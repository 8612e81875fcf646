/*
 * Drives the new parts-request form in Robolectric: stored contacts and brand suggestions,
 * required-field errors, adding and browsing photos, and submitting or failing to submit.
 * `Gallery` is registered under the MediaStore authority and answers every query with one row
 * whose DATA column is the static `picked` path. Setting `picked` before delivering a pick result
 * therefore decides which file the form reads. Helpers open the form from the request list, fill
 * its fields, choose a photo source, write JPEGs with ImageIO, and count `part_request` rows over
 * JDBC. That count shows whether a submit created anything. Tests that redirect AsynRestClient's
 * static URLs put them back in `finally`, because the fields outlive the test.
 */
package my.com.calrotia.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import my.com.calrotia.android.AppTesting;
import my.com.calrotia.android.R;
import my.com.calrotia.android.data.AppDelegate;
import my.com.calrotia.android.data.AsynRestClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewRequestPartsActivityTest {

    /** The device's media store as the gallery answers it: the picked image's file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so helpers can set it without a reference to the provider instance Robolectric
         * creates.
         */
        static String picked;

        @Override public boolean onCreate() { return true; }
        /**
         * The uri, columns, selection and order are ignored; the answer depends only on `picked`.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // No cursor at all is the case the last test uses to reach the form's generic error.
            if (picked == null) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picked});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        AppTesting.server();
        AppTesting.grantAll();
        // Content URIs under the MediaStore authority now reach Gallery.
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
    }

    @Test
    public void showsTheStoredContactsRestoresTheLastStateAndAreaAndSuggestsBrandsAsTyped() {
        // Stored state id 2 and area id 5 are restored as Johor and Batu Pahat, the same ids the
        // submit test later finds saved for those choices.
        store(R.string.param_phone, "012-7654321", R.string.param_email, "me@example.com",
                R.string.param_state_id, "2", R.string.param_area_id, "5");
        NewRequestPartsActivity form = openForm(AppTesting.openRequestPartsList(AppTesting.openHomeOnceSliderLoaded()));
        // The area name comes last, since areas load only after the state, so its arrival means
        // all fields are restored.
        AppTesting.waitFor(() -> AppTesting.textOf(form.cityEditText).equals("Batu Pahat"));
        assertEquals(Arrays.asList("Malaysia", "Johor", "Batu Pahat", "012-7654321", "me@example.com"),
                Arrays.asList(AppTesting.textOf(form.countryTextView), AppTesting.textOf(form.stateEditText),
                        AppTesting.textOf(form.cityEditText), AppTesting.textOf(form.telephoneEditText), AppTesting.textOf(form.emailEditText)));

        form.vehicleBrandEditText.setText("n");
        // "n" matches inside words, so both Honda and Nissan are offered.
        AppTesting.waitFor(() -> suggestions(form).equals(Arrays.asList("Honda", "Nissan")));
        pickSuggestion(form, 1);
        // The picked suggestion "Nissan" is written into the field upper-cased.
        assertEquals("NISSAN", AppTesting.textOf(form.vehicleBrandEditText));

        form.vehicleBrandEditText.setText("yot");
        AppTesting.waitFor(() -> suggestions(form).equals(Arrays.asList("Toyota")));
        pickSuggestion(form, 0);
        assertEquals("TOYOTA", AppTesting.textOf(form.vehicleBrandEditText));
    }

    @Test
    public void eachEmptyRequiredFieldShowsItsOwnErrorAndNothingIsSent() throws Exception {
        NewRequestPartsActivity form = openForm(AppTesting.openRequestPartsList(AppTesting.openHomeOnceSliderLoaded()));
        // Three states loaded means the state list can be chosen from later in the loop.
        AppTesting.waitFor(() -> form.stateIdList.size() == 3);
        int requests = requestCount();
        List<EditText> fields = Arrays.asList(form.vehicleBrandEditText, form.modelEditText, form.partsRequestEditText,
                form.telephoneEditText, form.stateEditText, form.cityEditText);
        List<String> errors = Arrays.asList("Vehicle Brand cannot be blank", "Model cannot be blank", "Parts request cannot be blank",
                "Telephone cannot be blank", "You need to select a state", "You need to select an area");

        // Filled one at a time: each filled field loses its error, every empty one keeps its own.
        for (int filled = 0; filled < fields.size(); filled++) {
            form.submitButton.performClick();
            for (int i = 0; i < fields.size(); i++) {
                CharSequence error = fields.get(i).getError();
                // The field's hint labels a failing assertion.
                assertEquals(fields.get(i).getHint() + "", i < filled ? null : errors.get(i), error == null ? null : error.toString());
            }
            if (filled == 0) {
                form.vehicleBrandEditText.setText("Honda");
            } else if (filled == 1) {
                form.modelEditText.setText("City");
            } else if (filled == 2) {
                form.partsRequestEditText.setText("Wing mirror");
            } else if (filled == 3) {
                form.telephoneEditText.setText("012-3334444");
            } else if (filled == 4) {
                // An area can only be chosen once the state's areas have loaded.
                AppTesting.chooseRow(form.stateEditText, 0);
                AppTesting.waitFor(() -> !form.areaIdList.isEmpty());
            }
        }
        // Any asynchronous send would have finished by now, so an unchanged count means nothing
        // was sent.
        AppTesting.settle();
        assertEquals(requests, requestCount());
    }

    @Test
    public void galleryAndCameraAddResizedPhotosThatTheStripBrowsesAndRemoves() throws Exception {
        // A denied camera makes the first camera pick ask for permission.
        shadowOf(AppTesting.app()).denyPermissions(Manifest.permission.CAMERA);
        NewRequestPartsActivity form = openForm(AppTesting.openRequestPartsList(AppTesting.openHomeOnceSliderLoaded()));
        ShadowActivity shadow = shadowOf(form);
        View strip = form.findViewById(R.id.photo_region);
        TextView counter = form.findViewById(R.id.counter);
        View left = form.findViewById(R.id.left_photo_button), right = form.findViewById(R.id.right_photo_button);
        assertFalse(strip.isShown());

        fromGallery(form, picture("wide.jpg", 2000, 1500));
        assertEquals(1, form.photoPathList.size());
        // 2000x1500 is scaled so its long side is 1024, keeping 4:3 at 1024x768.
        assertArrayEquals(new int[]{1024, 768}, size(form.photoPathList.get(0)));
        assertTrue(strip.isShown());
        // With one photo there is nothing to count or browse.
        assertFalse(counter.isShown() || left.isShown() || right.isShown());

        // The camera asks for its permission first; once granted it needs storage to save to.
        while (shadow.getNextStartedActivity() != null) {
            // what was opened before
        }
        pickSource(form, 1);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(form.PERMISSIONS_REQUEST_CAMERA, shadow.getLastRequestedPermission().requestCode);
        // The permission request is recorded as a started activity with the request-permissions
        // action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
        shadowOf(AppTesting.app()).grantPermissions(Manifest.permission.CAMERA);
        // With no external storage the camera has nowhere to save, so an error shows and nothing
        // starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pickSource(form, 1);
        AppTesting.waitForText(form, form.getString(R.string.error_unable_to_open_camera));
        assertNull(shadow.getNextStartedActivity());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        fromCamera(form, 900, 1600);
        assertEquals(2, form.photoPathList.size());
        // 1600 high scales by 0.64 to 1024, and 900 wide becomes 576.
        assertArrayEquals(new int[]{576, 1024}, size(form.photoPathList.get(1)));
        assertEquals("2/2", counter.getText().toString());
        // The newest photo is shown, so only the arrow back is visible.
        assertTrue(left.isShown() && !right.isShown());

        // A cancelled pick adds nothing.
        pickSource(form, 0);
        // A cancelled result with no data is delivered to the gallery pick just started.
        shadowOf(form).receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, form.photoPathList.size());
        fromGallery(form, picture("small.jpg", 300, 200));
        // A picture already within 1024 keeps its 300x200 size.
        assertArrayEquals(new int[]{300, 200}, size(form.photoPathList.get(2)));
        assertEquals("3/3", counter.getText().toString());

        assertEquals(form.photoPathList.get(2), shownPhoto(form));
        left.performClick();
        assertEquals("2/3", counter.getText().toString());
        assertEquals(form.photoPathList.get(1), shownPhoto(form));
        assertTrue(left.isShown() && right.isShown());
        left.performClick();
        assertEquals("1/3", counter.getText().toString());
        assertEquals(form.photoPathList.get(0), shownPhoto(form));
        assertTrue(!left.isShown() && right.isShown());
        right.performClick();
        assertEquals("2/3", counter.getText().toString());

        // Delete removes the photo shown; another one is shown in its place.
        String shown = shownPhoto(form);
        form.findViewById(R.id.delete_button).performClick();
        assertEquals(2, form.photoPathList.size());
        assertFalse(form.photoPathList.contains(shown));
        // Which photo replaces the deleted one is not fixed here, only that it is still in the
        // list and the counter matches its place.
        assertTrue(form.photoPathList.contains(shownPhoto(form)));
        assertEquals((form.photoPathList.indexOf(shownPhoto(form)) + 1) + "/2", counter.getText().toString());
        form.findViewById(R.id.delete_button).performClick();
        assertEquals(1, form.photoPathList.size());
        // With one photo left the strip stays but the counter hides.
        assertTrue(strip.isShown() && !counter.isShown());
        form.findViewById(R.id.delete_button).performClick();
        assertTrue(form.photoPathList.isEmpty());
        assertFalse(strip.isShown());
    }

    @Test
    public void submitUploadsEachPhotoThenSendsTheRequestThatShowsInTheListWithItsPhotos() throws Exception {
        store(R.string.param_phone, "012-7654321", R.string.param_email, "me@example.com");
        RequestPartsListActivity list = AppTesting.openRequestPartsList(AppTesting.openHomeOnceSliderLoaded());
        NewRequestPartsActivity form = openForm(list);
        // The nano time makes the part unique, so the list's first row can be matched to this
        // request.
        String part = "Side skirt " + System.nanoTime();
        fill(form, part);
        fromGallery(form, picture("one.jpg", 1200, 900));
        fromGallery(form, picture("two.jpg", 640, 480));
        int requests = requestCount();

        form.submitButton.performClick();
        AppTesting.waitForText(form, form.getString(R.string.success_request_created));
        assertEquals(requests + 1, requestCount());
        // Copied because the form's list may change after this point.
        List<String> uploaded = new ArrayList<>(form.photoResponseNameList);
        assertEquals(2, uploaded.size());
        // Two names ending in .jpg that differ show each photo got its own upload.
        assertTrue(uploaded.stream().allMatch(n -> n.endsWith(".jpg")) && !uploaded.get(0).equals(uploaded.get(1)));
        assertEquals("2", prefs().getString(form.getString(R.string.param_state_id), ""));
        assertEquals("5", prefs().getString(form.getString(R.string.param_area_id), ""));

        // The snackbar's action closes the form.
        form.findViewById(R.id.snackbar_action).performClick();
        assertTrue(form.isFinishing());

        // Back in the list, a pull shows the new request first, with the photos as uploaded and served.
        AppTesting.pullToRefreshByDrag(list, list.listView);
        AppTesting.waitFor(() -> list.adapter.getCount() > 0 && !list.requestPartsNameList.isEmpty());
        assertEquals(part, list.requestPartsNameList.get(0));
        // The row carries the photo names in upload order.
        assertEquals(uploaded, list.requestPartsImageArrayList.get(0));
        View row = list.listView.getChildAt(0);
        // Location reads area then state.
        assertEquals(Arrays.asList("Vios", "TOYOTA", part, "Batu Pahat Johor"), Arrays.asList(
                AppTesting.textOf(row, R.id.item_name_textview), AppTesting.textOf(row, R.id.model_textview),
                AppTesting.textOf(row, R.id.parts_textview), AppTesting.textOf(row, R.id.location_textview)));
        ImageView icon = row.findViewById(R.id.item_icon_imageview);
        AppTesting.waitFor(() -> icon.getDrawable() instanceof GlideDrawable);
        // The icon's image is loaded from the request image path plus the first uploaded name.
        assertEquals(AsynRestClient.requestImagePath + uploaded.get(0), AppTesting.glideModel(icon));
    }

    @Test
    public void aFailedUploadOrRequestOrNoNetworkShowsItsErrorAndCreatesNothing() throws Exception {
        NewRequestPartsActivity form = openForm(AppTesting.openRequestPartsList(AppTesting.openHomeOnceSliderLoaded()));
        fill(form, "Bonnet");
        fromGallery(form, picture("bonnet.jpg", 800, 600));
        int requests = requestCount();

        String upload = AsynRestClient.uploadUrl;
        // An unknown operation makes the upload fail before any request is sent.
        AsynRestClient.uploadUrl = AsynRestClient.webserviceUrl + "nosuchop&putfolder=";
        try {
            form.submitButton.performClick();
            AppTesting.waitFor(() -> {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                return alert != null && alert.isShowing()
                        && form.getString(R.string.error_upload_image_file).equals(String.valueOf(shadowOf(alert).getMessage()));
            });
            // The failed upload is reported in an alert, not a snackbar.
            assertEquals(form.getString(R.string.error_capital), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            AppTesting.settle();
            assertEquals(requests, requestCount());
        } finally {
            AsynRestClient.uploadUrl = upload;
        }

        String request = AsynRestClient.requestPartUrl;
        // Uploads now succeed but the request itself fails.
        AsynRestClient.requestPartUrl = AsynRestClient.webserviceUrl + "nosuchop";
        try {
            form.submitButton.performClick();
            AppTesting.waitForText(form, form.getString(R.string.error_generic));
            // The one photo was uploaded even though no request row was created.
            assertEquals(1, form.photoResponseNameList.size());
            assertEquals(requests, requestCount());
        } finally {
            AsynRestClient.requestPartUrl = request;
        }
        // The earlier error message is gone before the next check looks for a new one.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the snackbar's time runs out

        AppTesting.noNetwork();
        form.submitButton.performClick();
        AppTesting.waitForText(form, form.getString(R.string.error_no_internet_connection));
        AppTesting.settle();
        assertEquals(requests, requestCount());
    }

    @Test
    public void anotherCountryDropsTheOldStateAndAreaSoNoneIsSentWithIt() throws Exception {
        NewRequestPartsActivity form = openForm(AppTesting.openRequestPartsList(AppTesting.openHomeOnceSliderLoaded()));
        fill(form, "Fog lamp");
        // Row 1 of the countries is Singapore, whose states are Central and East.
        AppTesting.chooseRow(form.countryLayout, 1);
        AppTesting.waitFor(() -> form.stateNameList.equals(Arrays.asList("Central", "East")));
        assertEquals(Arrays.asList("Singapore", "", ""), Arrays.asList(AppTesting.textOf(form.countryTextView),
                AppTesting.textOf(form.stateEditText), AppTesting.textOf(form.cityEditText)));
        // The old area ids are cleared along with the texts, so none can be sent.
        assertTrue(form.areaIdList.isEmpty());
        int requests = requestCount();
        form.submitButton.performClick();
        // The cleared state blocks the submit with its own error.
        assertEquals("You need to select a state", String.valueOf(form.stateEditText.getError()));
        AppTesting.settle();
        assertEquals(requests, requestCount());
    }

    @Test
    public void theCameraIsAskedForAgainAfterADenialAndAGalleryPickWithoutAPathSaysSo() {
        shadowOf(AppTesting.app()).denyPermissions(Manifest.permission.CAMERA);
        // The rationale flag makes the denied camera report that it should be asked for again.
        shadowOf(AppTesting.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        NewRequestPartsActivity form = openForm(AppTesting.openRequestPartsList(AppTesting.openHomeOnceSliderLoaded()));
        pickSource(form, 1);
        ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
        assertEquals(form.PERMISSIONS_REQUEST_CAMERA, asked.requestCode);
        shadowOf(AppTesting.app()).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The grant is delivered by hand, as the permission dialog would, and the form then starts
        // the capture.
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(form).getNextStartedActivityForResult().intent.getAction());

        // The gallery's provider gives no cursor for the picked picture.
        pickSource(form, 0);
        // Set after the pick is chosen but before the result arrives, which is when the form
        // queries the provider.
        Gallery.picked = null;
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/7")));
        AppTesting.waitForText(form, form.getString(R.string.error_generic));
        assertTrue(form.photoPathList.isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    /** The list's new-request button, and the form it opens with its lookups loaded. */
    private static NewRequestPartsActivity openForm(RequestPartsListActivity list) {
        list.navigationBarSearchRightButton.performClick();
        NewRequestPartsActivity form = AppTesting.buildStartedActivity(list, NewRequestPartsActivity.class);
        // The brand list loaded and Malaysia shown as the default country mean the form's lookups
        // are ready.
        AppTesting.waitFor(() -> !form.vehicleBrandNameList.isEmpty() && "Malaysia".equals(AppTesting.textOf(form.countryTextView)));
        return form;
    }

    /** Brand Toyota from its list, model Vios, the part, a phone, state Johor and area Batu Pahat. */
    private static void fill(NewRequestPartsActivity form, String part) {
        // The state rows must exist before one can be chosen.
        AppTesting.waitFor(() -> form.stateIdList.size() == 3);
        // Row 0 of the brand drop-down is Toyota, stored upper-cased.
        AppTesting.chooseRow(form.vehicleBrandDropdown, 0);
        form.modelEditText.setText("Vios");
        form.partsRequestEditText.setText(part);
        form.telephoneEditText.setText("012-7654321");
        // Row 1 is Johor; its two areas load before Batu Pahat, row 1, can be picked.
        AppTesting.chooseRow(form.stateEditText, 1);
        AppTesting.waitFor(() -> form.areaIdList.size() == 2);
        AppTesting.chooseRow(form.cityEditText, 1);
        assertEquals(Arrays.asList("TOYOTA", "Johor", "Batu Pahat"),
                Arrays.asList(AppTesting.textOf(form.vehicleBrandEditText), AppTesting.textOf(form.stateEditText),
                        AppTesting.textOf(form.cityEditText)));
    }

    /** Taps the photo button and the source: 0 Gallery, 1 Camera. */
    private static void pickSource(NewRequestPartsActivity form, int item) {
        form.navigationBarRightButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The item order is checked so callers' 0 and 1 keep meaning Gallery and Camera.
        assertEquals(Arrays.asList("Gallery", "Camera"), Arrays.asList(
                String.valueOf(dialog.getListView().getAdapter().getItem(0)), String.valueOf(dialog.getListView().getAdapter().getItem(1))));
        // A null view is enough for the dialog's click listener here.
        dialog.getListView().performItemClick(null, item, item);
    }

    private static void fromGallery(NewRequestPartsActivity form, File picture) {
        pickSource(form, 0);
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The URI id 7 is never read, because Gallery answers only with `picked`.
        Gallery.picked = picture.getPath();
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/7")));
    }

    /** The camera app saves its picture where the app's FileProvider address points. */
    private static void fromCamera(NewRequestPartsActivity form, int width, int height) throws IOException {
        pickSource(form, 1);
        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output address uses the app's FileProvider authority.
        assertEquals("my.com.calrotia.android.provider", output.getAuthority());
        // The FileProvider path's "/external_files" prefix is stripped, and the rest resolves
        // under external storage, e.g. "/external_files/a/b.jpg" becomes "a/b.jpg" there.
        File file = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external_files".length()));
        // The folder may not exist yet, and ImageIO will not create it.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // No data intent is returned, since the picture is already at the output address.
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** The file the strip's image view was last asked to show. */
    private static String shownPhoto(NewRequestPartsActivity form) {
        ImageView photo = form.findViewById(R.id.photo_imageview);
        // Glide keeps its request as the view's tag, and the request's "model" field is the File
        // it was asked to load.
        return ((File) ReflectionHelpers.getField(photo.getTag(), "model")).getPath();
    }

    private static File picture(String name, int width, int height) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        // An all-black RGB image of the given size, encoded as JPEG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private static int[] size(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the dimensions are decoded; no pixels are loaded.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return new int[]{bounds.outWidth, bounds.outHeight};
    }

    private static List<String> suggestions(NewRequestPartsActivity form) {
        List<String> out = new ArrayList<>();
        // The adapter holds only the items left after filtering the typed text.
        for (int i = 0; i < form.autoCompleteTextViewAdapter.getCount(); i++) {
            out.add(form.autoCompleteTextViewAdapter.getItem(i));
        }
        return out;
    }

    /** Taps a row of the brand field's drop-down. */
    private static void pickSuggestion(NewRequestPartsActivity form, int row) {
        form.vehicleBrandEditText.showDropDown();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a frame lays out its rows
        // AutoCompleteTextView keeps its drop-down in the internal "mPopup" field, read by
        // reflection.
        ListPopupWindow dropDown = ReflectionHelpers.getField(form.vehicleBrandEditText, "mPopup");
        assertTrue(dropDown.isShowing());
        // False would mean the row was not clicked.
        assertTrue(dropDown.performItemClick(row));
    }

    private static android.content.SharedPreferences prefs() {
        return AppTesting.app().getSharedPreferences(AppDelegate.SharedPreferencesTag, Context.MODE_PRIVATE);
    }

    /** What the app keeps in its preferences, as name (string resource) and value pairs. */
    private static void store(Object... pairs) {
        android.content.SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < pairs.length; i += 2) {
            editor.putString(AppTesting.app().getString((Integer) pairs[i]), (String) pairs[i + 1]);
        }
        // Committed synchronously so the form reads the values when it opens.
        editor.commit();
    }

    private static int requestCount() throws SQLException {
        try (Connection c = AppTesting.db(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM part_request")) {
            // COUNT(*) returns a single row, which next() moves onto.
            rs.next();
            return rs.getInt(1);
        }
    }
}
