/*
 * Robolectric tests for the home screen: both sliders and their timer, the featured-company grid,
 * the twelve product-group boxes, the display-name upload, the store update check, the links,
 * phone and mail, runtime permissions, and the failure and offline paths. Each test gets the
 * intent the splash screen sends through homeIntent, then opens Home with start. start first waits
 * for every answer to an earlier Home, so the log counts that answers and logs read belong to
 * known requests. Results are read from ShadowLog tags written per server answer, from the intents
 * Home starts, and from shown, which reads the address of a finished Glide load off an ImageView.
 * Tests that change AsynRestClient's static addresses, the slider lists or the store version
 * restore them in finally.
 */
package my.com.calrotia.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.GenericRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import my.com.calrotia.android.AppTesting;
import my.com.calrotia.android.R;
import my.com.calrotia.android.data.AppDelegate;
import my.com.calrotia.android.data.AsynRestClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The three permissions Home asks for, in the order compared with requestedPermissions.
     */
    private static final String[] THREE = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};
    /**
     * Short aliases for the result codes passed by hand to onRequestPermissionsResult.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    private static final String NO_INTERNET = "No internet connection. Please check your network and try again.";
    private static final String GENERIC = "Something went wrong. Please try again later.";

    @Before
    public void setUp() {
        AppTesting.server();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void firstSliderShowsOnePagePerEntryWithIndicatorAndTapsOpenLinkOrCompany() {
        HomeActivity home = start(homeIntent()).get();
        // Waits until the slider answer has been logged under Response and all three pages have
        // finished loading their images.
        AppTesting.waitFor(() -> answers("Response") >= 1 && loadedPages(home.pager) == 3);
        assertEquals(3, home.pagerAdapter.getCount());
        List<Fragment> pages = pages(home.pager);
        for (int i = 0; i < 3; i++) {
            // Page n shows slider{n}_big.png under the first slider's image path, counting from 1.
            assertEquals(AsynRestClient.sliderImagePath + "slider" + (i + 1) + "_big.png", shown(pageImage(pages.get(i))));
        }

        // The indicator is bound to this pager: a tap on its right side moves to the next page.
        tapRightOf((View) home.mIndicator);
        assertEquals(1, home.pager.getCurrentItem());

        // The first entry carries a link and opens it as a VIEW intent with the Custom Tabs
        // session extra. The other two entries open the company detail screen for companies 1 and
        // 3.
        pageImage(pages.get(0)).performClick();
        Intent tab = next(home);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://example.com/big-sale", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        pageImage(pages.get(1)).performClick();
        assertCompany("1", next(home));
        pageImage(pages.get(2)).performClick();
        assertCompany("3", next(home));
    }

    @Test
    public void secondVerticalSliderShowsItsEntriesAfterTheFirstAnswer() {
        HomeActivity home = start(homeIntent()).get();
        // The second slider is requested only after the first answer, so two Response logs are
        // needed before both of its pages can load.
        AppTesting.waitFor(() -> answers("Response") >= 2 && loadedPages(home.pager2) == 2);
        assertEquals(2, home.pagerAdapter2.getCount());
        List<Fragment> pages = pages(home.pager2);
        // This slider shows the small image of each entry.
        assertEquals(AsynRestClient.slider2ImagePath + "vslider1_small.png", shown(pageImage(pages.get(0))));
        assertEquals(AsynRestClient.slider2ImagePath + "vslider2_small.png", shown(pageImage(pages.get(1))));

        // A drag upwards pages the vertical slider on.
        assertEquals(0, home.pager2.getCurrentItem());
        // dragUp does not idle the looper, so the page change is awaited here.
        dragUp(home.pager2);
        AppTesting.waitFor(() -> home.pager2.getCurrentItem() == 1);

        // The entries open the company detail screen for companies 2 and 5.
        pageImage(pages.get(0)).performClick();
        assertCompany("2", next(home));
        pageImage(pages.get(1)).performClick();
        assertCompany("5", next(home));
    }

    @Test
    public void bothSlidersAdvanceEveryFiveSecondsWhileInFrontAndStopWhenPaused() {
        Intent intent = homeIntent();
        // before is read ahead of start and resumed after it, so the first tick lies after before
        // + 4999 and no later than resumed + 5000, whatever time the setup took.
        long before = SystemClock.uptimeMillis();
        ActivityController<HomeActivity> controller = start(intent);
        long resumed = SystemClock.uptimeMillis();
        HomeActivity home = controller.get();
        AppTesting.waitFor(() -> answers("Response") >= 2);
        // idleUntil runs the main looper only up to that uptime.
        idleUntil(before + 4999);
        assertEquals(0, home.pager.getCurrentItem());
        assertEquals(0, home.pager2.getCurrentItem());
        idleUntil(resumed + 5000);
        assertEquals(1, home.pager.getCurrentItem());
        assertEquals(1, home.pager2.getCurrentItem());
        // A second tick moves the three-page pager to 2. The two-page pager2 wraps from 1 back to
        // 0 at the same tick, which is why it reads 0 after the pause.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(2, home.pager.getCurrentItem());

        controller.pause();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(2, home.pager.getCurrentItem());
        assertEquals(0, home.pager2.getCurrentItem());

        // Back in front it goes on (each counter wraps after its last page).
        controller.resume();
        // Twelve seconds hold two ticks: pager goes 2 to 0 to 1, and pager2 goes 0 to 1 to 0.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertEquals(1, home.pager.getCurrentItem());
        assertEquals(0, home.pager2.getCurrentItem());
    }

    @Test
    public void featuredGridShowsTheCompaniesInOrderAndOpensOne() {
        HomeActivity home = start(homeIntent()).get();
        // Waits for four cells and for the last cell's logo to finish loading, so every logo below
        // is ready.
        AppTesting.waitFor(() -> home.gridView.getChildCount() == 4 && shown(logo(home, 3)) != null);
        String[] names = {"Alpha Auto Parts Sdn Bhd", "Delta Spare Parts", "Zeta Auto Supply", "Eta Engine Works"};
        // Only the first company's name is drawn in colorPrimary; the other three use black_1.
        int primary = ContextCompat.getColor(home, R.color.colorPrimary);
        int black = ContextCompat.getColor(home, R.color.black_1);
        for (int i = 0; i < 4; i++) {
            View cell = home.gridView.getChildAt(i);
            TextView name = cell.findViewById(R.id.company_name_textview);
            TextView promo = cell.findViewById(R.id.promotion_textview);
            assertEquals(names[i], name.getText().toString());
            assertEquals(i == 0 ? primary : black, name.getCurrentTextColor());
            // Only Delta has no_promo "0": its badge is hidden; the others flash.
            assertEquals(i == 1 ? View.GONE : View.VISIBLE, promo.getVisibility());
            // A badge that flashes has an animation set on it; the hidden badge has none.
            assertEquals(i != 1, promo.getAnimation() != null);
            assertEquals(AsynRestClient.featurePath + "feature" + (i + 1) + ".png", shown(logo(home, i)));
        }

        // Grid positions do not follow company ids: position 1 opens company 4, and position 3
        // opens company 7.
        home.gridView.performItemClick(home.gridView.getChildAt(1), 1, 1);
        assertCompany("4", next(home));
        home.gridView.performItemClick(home.gridView.getChildAt(3), 3, 3);
        assertCompany("7", next(home));
    }

    @Test
    public void productGroupBoxesShowTheGroupsInOrderAndOpenTheirList() {
        HomeActivity home = start(homeIntent()).get();
        ImageView[] boxes = {home.box1ImageView, home.box2ImageView, home.box3ImageView, home.box4ImageView,
                home.box5ImageView, home.box6ImageView, home.box7ImageView, home.box8ImageView, home.box9ImageView,
                home.box10ImageView, home.box11ImageView, home.box12ImageView};
        // Waits until all twelve box images have loaded.
        AppTesting.waitFor(() -> Arrays.stream(boxes).allMatch(b -> shown(b) != null));
        String[] names = {"Popular Parts", "Brake Parts", "Filters", "Engine Parts", "Suspension", "Electrical",
                "Cooling System", "Ignition", "Fuel System", "Batteries", "Clutch & Transmission", "Lighting"};
        for (int n = 1; n <= 12; n++) {
            assertEquals(AsynRestClient.productGroupUrl + "pg" + n + ".png", shown(boxes[n - 1]));
            boxes[n - 1].performClick();
            Intent list = next(home);
            assertEquals(ProductGroupListActivity.class.getName(), list.getComponent().getClassName());
            assertEquals(String.valueOf(n), list.getStringExtra("ProductGroupId"));
            assertEquals(names[n - 1], list.getStringExtra("ProductGroupName"));
            for (String key : new String[]{"SearchDescription", "SearchVehicleBrand", "SearchVehicleModel",
                    "SearchProductBrand", "SearchMainProduct"}) {
                // Boxes 1 and 2 send no search extras, so each reads null. Boxes 3 to 12 send
                // every key as an empty string. For example, box 2 with SearchDescription expects
                // null, and box 3 expects "".
                assertEquals("box " + n + " " + key, n >= 3 ? "" : null, list.getStringExtra(key));
            }
        }
    }

    @Test
    public void displayNameIsSentUntilTheServerTakesItThenNoMore() throws Exception {
        Intent intent = homeIntent();
        // The preference keys come from string resources, so they stay in step with what the app
        // reads.
        SharedPreferences prefs = AppTesting.app().getSharedPreferences(AppDelegate.SharedPreferencesTag, Context.MODE_PRIVATE);
        String name = AppTesting.app().getString(R.string.param_name);
        String token = AppTesting.app().getString(R.string.param_token);
        String sent = AppTesting.app().getString(R.string.param_update_username);
        prefs.edit().putString(name, "Aminah").apply();

        // No token stored yet: the server answers status "0", so nothing is recorded.
        start(intent);
        AppTesting.waitFor(() -> answers("Response Update Name") == 1);
        // The single answer is logged with status 0, and the sent flag stays false.
        assertEquals("{\"status\":\"0\"}", ShadowLog.getLogsForTag("Response Update Name").get(0).msg);
        assertFalse(prefs.getBoolean(sent, false));

        // The next start sends it again; this time it is taken and recorded.
        prefs.edit().putString(token, "tok-home-6").apply();
        start(intent);
        // The flag is set once the server takes the name. Two Update Name answers have been logged
        // by then.
        AppTesting.waitFor(() -> prefs.getBoolean(sent, false));
        assertEquals(2, answers("Response Update Name"));
        // storedUsername reads the name the server saved for this token.
        assertEquals("Aminah", storedUsername("tok-home-6"));

        // Once recorded, a later start does not send it.
        prefs.edit().putString(name, "Aminah Yusof").apply();
        HomeActivity third = start(intent).get();
        // Waits until the third Home has its grid and its real product groups. settle then lets
        // any remaining work finish before the count is checked again.
        AppTesting.waitFor(() -> third.gridAdapter.getCount() == 4 && !third.productGroupIdList.get(0).startsWith("box_"));
        AppTesting.settle();
        assertEquals(2, answers("Response Update Name"));
        // The changed name never reached the server, so the stored name is still the first one.
        assertEquals("Aminah", storedUsername("tok-home-6"));
    }

    @Test
    public void updateCheckOffersANewerStoreVersionOnly() throws Exception {
        Intent intent = homeIntent();
        // Same version as the app's versionName (1.0): the listener hears false, no alert.
        start(intent);
        // Each check logs two lines under Update: whether an update exists, then the store
        // version. Each Home therefore adds two lines.
        AppTesting.waitFor(() -> answers("Update") == 2);
        assertEquals(Arrays.asList("false", "1.0"), logs("Update"));
        assertNull(ShadowDialog.getLatestDialog());

        // setStoreVersion returns the value it replaced, which finally puts back.
        String before = AppTesting.setStoreVersion("1.1");
        try {
            HomeActivity newer = start(intent).get();
            AppTesting.waitFor(() -> answers("Update") == 4);
            assertEquals(Arrays.asList("true", "1.1"), logs("Update").subList(2, 4));
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            // The store page's what's-new markup is shown rendered.
            assertEquals("Faster search\nNew brake & clutch catalogue",
                    ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The store intent opens the system property's store address followed by the app's
            // package name.
            Intent store = next(newer);
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(System.getProperty("calrotia.store.url") + "my.com.calrotia.android", store.getDataString());

            // Home left before the store page answers: the listener still hears, no alert is shown.
            // (Creating, starting and resuming run no posted message; only waitFor does.)
            HomeActivity left = Robolectric.buildActivity(HomeActivity.class, intent).create().start().resume().get();
            // Finishing before waitFor means the answer arrives after Home has left. The latest
            // dialog is therefore still the earlier alert.
            left.finish();
            AppTesting.waitFor(() -> answers("Update") == 6);
            assertEquals(Arrays.asList("true", "1.1"), logs("Update").subList(4, 6));
            assertSame(alert, ShadowDialog.getLatestDialog());
        } finally {
            AppTesting.setStoreVersion(before);
        }
    }

    @Test
    public void linksOpenTheirScreensOrSayThereIsNoInternet() {
        HomeActivity home = start(homeIntent()).get();
        // The search bar and its text field both open the company search. Only the request-parts
        // link is checked for extras: country 1 and empty filters.
        View[] links = {home.navigationBarSearch, home.navigationBarSearchEditText, home.joinUsLayout,
                home.requestPartsLayout, home.searchSparePartsLayout};
        Class<?>[] screens = {SearchCompanyActivity.class, SearchCompanyActivity.class, CompanyRegistrationActivity.class,
                RequestPartsListActivity.class, SearchSparePartsActivity.class};
        for (int i = 0; i < links.length; i++) {
            links[i].performClick();
            Intent started = next(home);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (screens[i] == RequestPartsListActivity.class) {
                assertEquals("1", started.getStringExtra("SearchCountry"));
                for (String key : new String[]{"SearchName", "SearchState", "SearchCity", "SearchVehicleBrand"}) {
                    assertEquals("", started.getStringExtra(key));
                }
            }
        }

        AppTesting.noNetwork();
        for (View link : links) {
            // Five seconds of idling let the previous message go away, so each click must show the
            // message anew. Nothing may start.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertFalse(AppTesting.texts(home).contains(NO_INTERNET));
            link.performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(AppTesting.texts(home).contains(NO_INTERNET));
            assertNull(shadowOf(home).getNextStartedActivity());
        }
    }

    @Test
    public void phonesDialOnceCallPermissionIsGrantedAndEmailOpensAMailChooser() {
        Intent intent = homeIntent();
        shadowOf(AppTesting.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        HomeActivity home = start(intent).get();
        ShadowActivity shadow = shadowOf(home);
        // Home does not ask for CALL_PHONE when it opens, only when a number is tapped.
        assertNull(shadow.getLastRequestedPermission());

        home.phone1TextView.performClick();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(home.REQUEST_CODE_CALL_PHONE_PERMISSIONS, shadow.getLastRequestedPermission().requestCode);
        // Drains every started intent and checks that none of them dials while the permission is
        // missing.
        for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
            assertFalse(Intent.ACTION_DIAL.equals(i.getAction()));
        }

        shadowOf(AppTesting.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        home.phone1TextView.performClick();
        // With the permission held, the tap dials straight away as a tel: intent.
        Intent dial = next(home);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getScheme());
        assertEquals("+15555550101", dial.getData().getSchemeSpecificPart());
        home.phone2TextView.performClick();
        assertEquals("+15555550102", next(home).getData().getSchemeSpecificPart());

        home.emailTextView.performClick();
        // Email goes through a chooser that wraps a SENDTO intent with a mailto address.
        Intent chooser = next(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("support@shop.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void missingPermissionsAreAskedWhileTheUserCanBeAskedThenFoldersAreMade() {
        Intent intent = homeIntent();
        shadowOf(AppTesting.app()).denyPermissions(THREE);
        HomeActivity home = start(intent).get();
        ShadowActivity shadow = shadowOf(home);
        // Opening Home with all three permissions missing asks for all three together under
        // ASK_MULTIPLE_PERMISSION_REQUEST_CODE.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(HomeActivity.ASK_MULTIPLE_PERMISSION_REQUEST_CODE, asked.requestCode);
        assertArrayEquals(THREE, asked.requestedPermissions);

        // A denial the user can still be asked about asks again.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        home.onRequestPermissionsResult(asked.requestCode, THREE, new int[]{GRANTED, DENIED, GRANTED});
        ShadowActivity.PermissionsRequest again = shadow.getLastRequestedPermission();
        assertNotSame(asked, again);
        assertArrayEquals(THREE, again.requestedPermissions);
        assertFalse(appFolder().exists());

        // A denial for good ("don't ask again") is not asked again, and Home stays open.
        home.onRequestPermissionsResult(asked.requestCode, THREE, new int[]{GRANTED, GRANTED, DENIED});
        assertSame(again, shadow.getLastRequestedPermission());
        assertFalse(home.isFinishing());

        AppTesting.grantAll();
        home.onRequestPermissionsResult(asked.requestCode, THREE, new int[]{GRANTED, GRANTED, GRANTED});
        // With everything granted, the temp folder is made inside the app folder.
        assertTrue(new File(appFolder(), AppDelegate.tempFolder).isDirectory());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void emptyPermissionAnswerShowsTheDialogAndAPartialAskFinishesWhenTheRestIsHeld() {
        Intent intent = homeIntent();
        // Camera stays granted from homeIntent, so only these two are asked for.
        shadowOf(AppTesting.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        HomeActivity home = start(intent).get();
        ShadowActivity shadow = shadowOf(home);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        String[] two = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        assertArrayEquals(two, asked.requestedPermissions);

        // An empty answer shows the dialog, whose OK asks again.
        home.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the OK click posted.
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest again = shadow.getLastRequestedPermission();
        assertNotSame(asked, again);
        assertArrayEquals(two, again.requestedPermissions);

        // Only two were asked (camera was held): granting both counts two of three, and the
        // re-check finds all held, so the folders are made without asking again.
        AppTesting.grantAll();
        home.onRequestPermissionsResult(asked.requestCode, two, new int[]{GRANTED, GRANTED});
        assertTrue(new File(appFolder(), AppDelegate.tempFolder).isDirectory());
        assertEquals(again, shadow.getLastRequestedPermission());

        // The dialog's Cancel closes Home.
        home.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        // Home is still open until Cancel is pressed.
        assertFalse(home.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
    }

    @Test
    public void failedAnswersLeaveTheSlidersAndPlaceholderBoxesAndShowTheGenericError() {
        Intent intent = homeIntent();
        String slider1 = AsynRestClient.retrieveSlider1ImageUrl;
        String groups = AsynRestClient.retrieveProductGroupUrl;
        String feature = AsynRestClient.retrieveFeatureCompanyUrl;
        // These static lists outlive each Home instance. They are cleared so that an earlier
        // test's entries cannot fill the second slider.
        HomeActivity.slider2CompanyIdList.clear();
        HomeActivity.slider2BigImageList.clear();
        HomeActivity.slider2SmallImageList.clear();
        HomeActivity.slider2BigImageLinkList.clear();
        HomeActivity.slider2SmallImageLinkList.clear();
        try {
            // Breaks the first slider and the product groups; the featured grid still loads.
            AsynRestClient.retrieveSlider1ImageUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            AsynRestClient.retrieveProductGroupUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            HomeActivity home = start(intent).get();
            // The grid loaded while the generic error showed. settle lets the remaining answers
            // finish before the counts are read.
            AppTesting.waitFor(() -> home.gridAdapter.getCount() == 4 && AppTesting.texts(home).contains(GENERIC));
            AppTesting.settle();
            // Slider 1 failed quietly, so slider 2 was never asked for.
            assertEquals(0, answers("Response"));
            assertEquals(0, home.pagerAdapter2.getCount());
            // The boxes keep their fixed groups.
            home.box1ImageView.performClick();
            Intent list = next(home);
            // The box keeps its placeholder id and its fixed name.
            assertEquals("box_1", list.getStringExtra("ProductGroupId"));
            assertEquals("Oil & Lubricant", list.getStringExtra("ProductGroupName"));
            // Restored early so that only the featured request fails for the second Home.
            AsynRestClient.retrieveSlider1ImageUrl = slider1;
            AsynRestClient.retrieveProductGroupUrl = groups;

            AsynRestClient.retrieveFeatureCompanyUrl = AsynRestClient.webserviceUrl + "nosuchopcode";
            HomeActivity second = start(intent).get();
            // Waits for the real groups to replace the placeholders and for the generic error.
            // Only then is the grid known to stay empty.
            AppTesting.waitFor(() -> !second.productGroupIdList.get(0).startsWith("box_")
                    && AppTesting.texts(second).contains(GENERIC));
            assertEquals(0, second.gridAdapter.getCount());
        } finally {
            AsynRestClient.retrieveSlider1ImageUrl = slider1;
            AsynRestClient.retrieveProductGroupUrl = groups;
            AsynRestClient.retrieveFeatureCompanyUrl = feature;
        }
    }

    @Test
    public void withoutANetworkHomeAsksNothingAndSaysSo() {
        Intent intent = homeIntent();
        AppTesting.noNetwork();
        HomeActivity home = start(intent).get();
        ShadowLooper.idleMainLooper();
        assertTrue(AppTesting.texts(home).contains(NO_INTERNET));
        AppTesting.settle();
        // None of the three requests was sent.
        assertEquals(0, answers("Response") + answers("Response feature") + answers("Response product Group"));
        assertEquals(0, home.gridAdapter.getCount());
        // The last box keeps its placeholder id box_12.
        assertEquals("box_12", home.productGroupIdList.get(11));
    }

    // ------------------------------------------------------------------ helpers

    /** The intent SplashActivity sends to open Home (permissions granted), with the app folders removed again. */
    private static Intent homeIntent() {
        // Granting everything first lets the splash pass straight to Home.
        AppTesting.grantAll();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds let the splash's posted work start Home.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        File app = appFolder();
        // The temp folder is removed first, because File.delete only removes an empty directory.
        // The permission tests then see the folders made afresh.
        new File(app, AppDelegate.tempFolder).delete();
        app.delete();
        return intent;
    }

    /** Home, opened once every answer to an earlier Home has come and been handled. */
    private static ActivityController<HomeActivity> start(Intent intent) {
        AppTesting.waitForAllAnswers();
        // setup runs create, start, post-create, resume and visible in order.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    private static File appFolder() {
        // The path is built by joining strings, so appPath carries its own separator.
        return new File(Environment.getExternalStorageDirectory() + AppDelegate.appPath);
    }

    private static void idleUntil(long uptime) {
        // Does nothing if the deadline has already passed. For example, with now at 3000 and
        // uptime at 5999, it idles 2999 ms.
        long left = uptime - SystemClock.uptimeMillis();
        if (left > 0) {
            ShadowLooper.idleMainLooper(left, TimeUnit.MILLISECONDS);
        }
    }

    private static Intent next(HomeActivity home) {
        // Takes the oldest started intent not yet read, so repeated calls read the intents in
        // order.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertTrue("nothing was started", intent != null);
        return intent;
    }

    private static void assertCompany(String id, Intent intent) {
        assertEquals(CompanyDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra("CompanyId"));
    }

    private static int answers(String tag) {
        // Counts the messages logged under this tag so far in the test.
        return ShadowLog.getLogsForTag(tag).size();
    }

    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /** The slider pages now in the pager, in page order. */
    private static List<Fragment> pages(ViewPager pager) {
        List<Fragment> out = new ArrayList<>();
        // Both pagers share the activity's fragment manager. A page belongs to this pager only
        // when its root view is a direct child of it.
        for (Fragment f : ((HomeActivity) pager.getContext()).getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && f.getView() != null && f.getView().getParent() == pager) {
                out.add(f);
            }
        }
        // Sorts by the Position argument each page carries, since the fragment manager's order is
        // not page order.
        out.sort((a, b) -> a.getArguments().getInt("Position") - b.getArguments().getInt("Position"));
        return out;
    }

    private static long loadedPages(ViewPager pager) {
        // Counts the pages whose image has finished loading.
        return pages(pager).stream().filter(f -> shown(pageImage(f)) != null).count();
    }

    private static ImageView pageImage(Fragment page) {
        return page.getView().findViewById(R.id.background_image);
    }

    private static ImageView logo(HomeActivity home, int position) {
        View cell = home.gridView.getChildAt(position);
        // Returns null while the cell has not been laid out, so shown also gives null and the
        // waits keep polling.
        return cell == null ? null : (ImageView) cell.findViewById(R.id.company_logo_imageview);
    }

    /** The address of the image Glide has put into the view, or null while none has loaded. */
    private static String shown(ImageView view) {
        // Glide keeps its request as the view's tag. The address is read from the request's
        // private model field, and only once the load is complete.
        if (view == null || !(view.getTag() instanceof GenericRequest) || !((GenericRequest<?, ?, ?, ?>) view.getTag()).isComplete()) {
            return null;
        }
        try {
            Field model = GenericRequest.class.getDeclaredField("model");
            model.setAccessible(true);
            return String.valueOf(model.get(view.getTag()));
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of looking like an image that has not loaded.
            throw new AssertionError(e);
        }
    }

    private static void tapRightOf(View view) {
        long now = SystemClock.uptimeMillis();
        // Taps 2 px in from the right edge at half height, with down and up 50 ms apart. The one
        // second of idling lets the page change settle.
        float x = view.getWidth() - 2, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void dragUp(View view) {
        long now = SystemClock.uptimeMillis();
        // Starts at 90% of the height and makes ten moves of 8% each, 10 ms apart, then lifts at
        // 10% after 110 ms. For a height of 100, the moves go 82, 74, and so on down to 10.
        float x = view.getWidth() / 2f, from = view.getHeight() * 0.9f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x, from - i * view.getHeight() * 0.08f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 110, MotionEvent.ACTION_UP, x, from - view.getHeight() * 0.8f, 0));
    }

    private static String storedUsername(String token) throws Exception {
        try (Connection c = AppTesting.db();
             PreparedStatement ps = c.prepareStatement("SELECT username FROM mobile_user WHERE token = ?")) {
            ps.setString(1, token);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
