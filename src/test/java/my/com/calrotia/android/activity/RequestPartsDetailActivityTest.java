/*
 * Robolectric tests for RequestPartsDetailActivity, reached by tapping a row in the request-parts
 * list. They check the fields and photo pager of request 1 and the call, SMS and email actions.
 * The call action is checked through the CALL_PHONE permission flow from denied to granted. A
 * request created through the new-request form, with no photos and no email, is checked to hide
 * the pager and ignore the email tap. openDetailOfRequestOne scrolls the list until request "1"
 * has loaded, and shownPhoto waits for a pager page to hold a loaded Glide image before reading
 * its address.
 */
package my.com.calrotia.android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import my.com.calrotia.android.AppTesting;
import my.com.calrotia.android.R;
import my.com.calrotia.android.data.AsynRestClient;
import my.com.calrotia.android.fragment.RequestPartImagePageFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestPartsDetailActivityTest {

    @Before
    public void setUp() {
        AppTesting.server();
        AppTesting.grantAll();
    }

    @Test
    public void aRowOpensItsDetailWithAPagerOfItsPhotos() {
        RequestPartsDetailActivity detail = openDetailOfRequestOne();
        assertEquals(Arrays.asList("Toyota", "Corolla", "Front brake pads", "Selangor", "Shah Alam", "012-0000001", "r1@example.com"),
                Arrays.asList(AppTesting.textOf(detail, R.id.vehicle_brand_textview), AppTesting.textOf(detail, R.id.model_textview),
                        AppTesting.textOf(detail, R.id.parts_request_textview), AppTesting.textOf(detail, R.id.state_textview),
                        AppTesting.textOf(detail, R.id.area_textview), AppTesting.textOf(detail, R.id.telephone_textview),
                        AppTesting.textOf(detail, R.id.email_textview)));

        // Request 1 has two photos, so the pager has two pages and its indicator is shown.
        assertEquals(2, detail.pager.getAdapter().getCount());
        assertTrue(detail.findViewById(R.id.indicator).isShown());
        assertEquals(AsynRestClient.requestImagePath + "req1_1.png", shownPhoto(detail, 0));
        // The page change is handed to the main looper, which is idled before page 1's photo is
        // read.
        detail.pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(AsynRestClient.requestImagePath + "req1_2.png", shownPhoto(detail, 1));
    }

    @Test
    public void callAsksForThePermissionThenDialsAndSmsAndEmailOpenTheirApps() {
        // With CALL_PHONE denied, the first tap must ask for the permission instead of dialing.
        shadowOf(AppTesting.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        RequestPartsDetailActivity detail = openDetailOfRequestOne();
        ShadowActivity shadow = shadowOf(detail);

        detail.callTextView.performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Robolectric records a permission request as a started activity with this action; taking
        // it off the queue here lets the null check below show that no call was started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
        assertEquals(detail.REQUEST_CODE_CALL_PHONE_PERMISSIONS, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        assertNull(shadow.getNextStartedActivity());
        // The result callback is called directly, as the system would after the user answers; a
        // denial shows the snackbar text.
        detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AppTesting.waitForText(detail, "Call permission not granted");
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the snackbar's time runs out
        shadowOf(AppTesting.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // A grant only tells the user to call again; it does not dial by itself, hence the null
        // below.
        detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppTesting.waitForText(detail, "Call Permission Granted..Please call again.");
        assertNull(shadow.getNextStartedActivity());

        // With the permission held, the tap dials the request's number straight away.
        detail.callTextView.performClick();
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:012-0000001", call.getDataString());

        detail.smsTextView.performClick();
        Intent sms = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:012-0000001", sms.getDataString());

        detail.emailTextView.performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("r1@example.com", email.getData().getSchemeSpecificPart());
        // The subject is brand, a space, model, " - ", then the requested part.
        assertEquals("Toyota Corolla - Front brake pads", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aRequestWithoutPhotosOrEmailHidesThePagerAndIgnoresTheEmailTap() {
        HomeActivity home = AppTesting.openHomeOnceSliderLoaded();
        // The nano-time suffix makes the part text unique, so this run's request can be told apart
        // from earlier ones.
        String part = "Wiper blade " + System.nanoTime();
        createRequestWithoutPhotosOrEmail(AppTesting.openRequestPartsList(home), part);

        // A fresh list is opened after the request was created; the new request must be the first
        // row.
        RequestPartsListActivity list = AppTesting.openRequestPartsList(home);
        AppTesting.waitFor(() -> list.requestPartsNameList.contains(part));
        int row = list.requestPartsNameList.indexOf(part);
        assertEquals(0, row);
        list.listView.performItemClick(list.listView.getChildAt(row), row, row);
        RequestPartsDetailActivity detail = AppTesting.buildActivity(RequestPartsDetailActivity.class,
                shadowOf(list).getNextStartedActivity());

        assertEquals(0, detail.pager.getAdapter().getCount());
        // With no photos the whole image layout is gone, not just an empty pager.
        assertEquals(View.GONE, detail.imageLayout.getVisibility());
        assertFalse(detail.findViewById(R.id.indicator).isShown());
        assertEquals(part, AppTesting.textOf(detail, R.id.parts_request_textview));
        assertTrue(detail.callTextView.isShown());

        detail.emailTextView.performClick();
        // Without an email the tap starts nothing.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    /** Request 1 is the oldest one: the list is scrolled to its second page, then its row is tapped. */
    private static RequestPartsDetailActivity openDetailOfRequestOne() {
        RequestPartsListActivity list = AppTesting.openRequestPartsList(AppTesting.openHomeOnceSliderLoaded());
        ListView lv = list.listView;
        // Drags at most 60 times, stopping as soon as id "1" is among the loaded ids; each drag
        // waits until the list view shows everything the adapter holds.
        for (int i = 0; i < 60 && !list.requestPartsIdList.contains("1"); i++) {
            AppTesting.dragAndHold(lv, lv.getHeight() * 3 / 4, lv.getHeight() / 4);
            AppTesting.waitFor(() -> lv.getCount() == list.adapter.getCount());
        }
        int row = list.requestPartsIdList.indexOf("1");
        // getChildAt takes an index among the visible children, so the first visible position is
        // subtracted: row 23 with row 20 first on screen is child 3.
        lv.setSelection(row);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        lv.performItemClick(lv.getChildAt(row - lv.getFirstVisiblePosition()), row, row);
        return AppTesting.buildStartedActivity(list, RequestPartsDetailActivity.class);
    }

    /** Through the list's new-request screen: brand, model, part, phone, the first state and area; no email. */
    private static void createRequestWithoutPhotosOrEmail(RequestPartsListActivity list, String part) {
        list.navigationBarSearchRightButton.performClick();
        NewRequestPartsActivity form = AppTesting.buildActivity(NewRequestPartsActivity.class, shadowOf(list).getNextStartedActivity());
        // The form is filled only after the brands and the three states have loaded.
        AppTesting.waitFor(() -> !form.vehicleBrandNameList.isEmpty() && form.stateIdList.size() == 3);
        AppTesting.chooseRow(form.vehicleBrandDropdown, 0);
        form.modelEditText.setText("Wish");
        form.partsRequestEditText.setText(part);
        form.telephoneEditText.setText("013-1111111");
        form.emailEditText.setText("");
        AppTesting.chooseRow(form.stateEditText, 0);
        // Areas load after a state is chosen, so the first area can be picked only once they are
        // in.
        AppTesting.waitFor(() -> !form.areaIdList.isEmpty());
        AppTesting.chooseRow(form.cityEditText, 0);
        form.submitButton.performClick();
        // Waits for the success text, so the request exists before the caller opens the list
        // again.
        AppTesting.waitForText(form, form.getString(R.string.success_request_created));
    }

    /** The address of the photo the pager's page shows, once loaded. */
    private static String shownPhoto(RequestPartsDetailActivity detail, int position) {
        List<RequestPartImagePageFragment> pages = new ArrayList<>();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a frame, in which the page's image view gets its size
        // The page list is rebuilt on every check; the wait ends once a page for that position
        // exists and its image view holds a Glide drawable.
        AppTesting.waitFor(() -> {
            pages.clear();
            detail.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof RequestPartImagePageFragment && ((RequestPartImagePageFragment) f).position == position)
                    .forEach(f -> pages.add((RequestPartImagePageFragment) f));
            return !pages.isEmpty() && pages.get(0).imageSlide.getDrawable() instanceof GlideDrawable;
        });
        return AppTesting.glideModel(pages.get(0).imageSlide);
    }
}
