package my.com.calrotia.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import my.com.calrotia.android.activity.CompanyDetailActivity;
import my.com.calrotia.android.activity.HomeActivity;
import my.com.calrotia.android.activity.RequestPartsListActivity;
import my.com.calrotia.android.activity.SearchCompanySparePartsActivity;
import my.com.calrotia.android.activity.SearchSparePartsActivity;
import my.com.calrotia.android.activity.SparePartsListActivity;
import my.com.calrotia.android.data.AsynRestClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the server stand-in, permissions, the network, waiting for answers, starting
 * screens, reading what they show, and the gestures and picks a user makes on them.
 */
public final class AppTesting {

    private AppTesting() {
    }

    /**
     * Starts stubs/server once and points the app at it; call before any screen is created. Each
     * test also starts with a fresh Glide, as a fresh start of the app does: Glide is a process-wide
     * singleton, and a load left running by an earlier test (whose main looper was reset) would
     * hold up a later load of the same image. FileProvider's roots are forgotten too: it keeps the
     * folders of the first test that used it, and each test has folders of its own. Once the server's
     * address is set (AsynRestClient reads it when first loaded), the app's shared client is made to
     * run its requests one at a time: android-async-http 1.4.9 hands every request the same
     * HttpContext, and two requests at once can read each other's released connection from it.
     * Requests an earlier test left unanswered are waited for, and what their answers left on the
     * main looper is dropped, so no test sees an earlier test's answers.
     */
    public static String server() {
        try {
            Method tearDown = Glide.class.getDeclaredMethod("tearDown");
            tearDown.setAccessible(true);
            tearDown.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        String url = (String) call("ensureStarted");
        AsyncHttpClient client = ReflectionHelpers.getStaticField(AsynRestClient.class, "client");
        if (((ThreadPoolExecutor) client.getThreadPool()).getMaximumPoolSize() > 1) {
            client.setThreadPool(Executors.newFixedThreadPool(1));
        }
        awaitClient();
        ShadowPausedLooper.resetLoopers();
        return url;
    }

    /**
     * Waits until the app's shared client has run every request sent so far: it runs them one at a
     * time, in order, so a task queued behind them runs once they are done.
     */
    private static void awaitClient() {
        AsyncHttpClient client = ReflectionHelpers.getStaticField(AsynRestClient.class, "client");
        try {
            client.getThreadPool().submit(() -> { }).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fails the page that a bottom scroll asks for, then scrolls to the bottom twice while the client
     * is held: the failed page is asked for again, once, and the list ends with rows rows on page 2.
     * Offline, the page a bottom scroll asks for is asked for again too, and a pull stops its spinner.
     */
    public static void failedAndOfflinePagesAreAskedForAgain(Activity screen, ListView list, String urlField, int rows, IntSupplier recordPage) {
        String url = ReflectionHelpers.getStaticField(AsynRestClient.class, urlField);
        ReflectionHelpers.setStaticField(AsynRestClient.class, urlField, AsynRestClient.webserviceUrl + "nosuchopcode");
        try {
            dragToBottom(list);
            waitForText(screen, screen.getString(R.string.error_generic));
        } finally {
            ReflectionHelpers.setStaticField(AsynRestClient.class, urlField, url);
        }
        waitForAllAnswers();
        CountDownLatch hold = holdRequests();
        try {
            dragToBottom(list);
            dragToBottom(list);
        } finally {
            hold.countDown();
        }
        waitForAllAnswers();
        assertEquals(rows, list.getCount());
        assertEquals(2, recordPage.getAsInt());
        noNetwork();
        dragToBottom(list);
        waitForText(screen, screen.getString(R.string.error_no_internet_connection));
        assertEquals(2, recordPage.getAsInt());
        pullToRefreshByDrag(screen, list);
        assertFalse(isRefreshing(screen));
    }

    /** Runs the check while the row's column holds the text, then puts the old value back. */
    public static void withText(String table, String column, int id, String text, Runnable check) throws Exception {
        try (Connection c = db(); PreparedStatement read = c.prepareStatement("SELECT " + column + " FROM " + table + " WHERE id = ?");
             PreparedStatement write = c.prepareStatement("UPDATE " + table + " SET " + column + " = ? WHERE id = ?")) {
            read.setInt(1, id);
            ResultSet r = read.executeQuery();
            r.next();
            String old = r.getString(1);
            write.setInt(2, id);
            write.setString(1, text);
            write.executeUpdate();
            try {
                check.run();
            } finally {
                write.setString(1, old);
                write.executeUpdate();
            }
        }
    }

    /** The address at which the stand-in serves the text as it is (an uploaded file), for an answer it never gives. */
    public static String served(String text) throws Exception {
        File file = File.createTempFile("answer", ".json");
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        String[] answer = new String[1];
        AsynRestClient.uploadFile(file.getPath(), "request/", new AsyncHttpResponseHandler() {
            @Override public void onSuccess(int status, Header[] headers, byte[] body) { answer[0] = new String(body); }
            @Override public void onFailure(int status, Header[] headers, byte[] body, Throwable e) { answer[0] = "{}"; }
        });
        waitFor(() -> answer[0] != null);
        return AsynRestClient.requestImagePath + new JSONObject(answer[0]).getString("name");
    }

    /** Holds back the app's client, which runs one request at a time, until the latch is counted down. */
    public static CountDownLatch holdRequests() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncHttpClient client = ReflectionHelpers.getStaticField(AsynRestClient.class, "client");
        client.getThreadPool().submit(() -> {
            hold.await();
            return null;
        });
        return hold;
    }

    /**
     * Runs the main looper until every request sent so far has been answered and its answer handled:
     * the client has nothing queued or running, and the main looper is idle.
     */
    public static void waitForAllAnswers() {
        waitFor(() -> {
            awaitClient();
            return shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /**
     * A connection to the stand-in's database. The server lives in the JVM's own class loader, not
     * in a Robolectric sandbox, so every sandbox (each test configuration has its own) reaches the
     * same server and data.
     */
    public static Connection db() {
        return (Connection) call("connection");
    }

    private static Object call(String method) {
        try {
            return Class.forName("stubserver.StubServer", true, ClassLoader.getSystemClassLoader()).getMethod(method).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The permissions a user grants when asked. */
    public static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
    }

    public static void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper, with short real waits for the server's answers, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the screen");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Every text shown in the activity's window, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), true, out);
        return out;
    }

    /** Every text in the view and the views in it, shown or not, in view order. */
    public static List<String> textsIn(View view) {
        List<String> out = new ArrayList<>();
        collect(view, false, out);
        return out;
    }

    private static void collect(View view, boolean shownOnly, List<String> out) {
        if (shownOnly && view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shownOnly, out);
            }
        }
    }

    /** Waits until the activity shows the text (a snackbar, a result row). */
    public static void waitForText(Activity activity, String text) {
        waitFor(() -> texts(activity).contains(text));
    }

    /** Runs the main looper for half a second of real time, for answers that should not come. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Ten rounds of the main looper, each followed by a 50 ms SystemClock sleep, for messages that should not come. */
    public static void idleWithTenClockSleeps() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(50);
        }
    }

    // ---------------------------------------------------------------- starting screens

    /** Creates, starts and resumes the activity with the intent. */
    public static <T extends Activity> T buildActivity(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that from started last, checked to be of the type, created, started and resumed. */
    public static <T extends Activity> T buildStartedActivity(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return buildActivity(type, intent);
    }

    /** Home, once its first slider has its pages. */
    public static HomeActivity openHomeOnceSliderLoaded() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> home.pagerAdapter.getCount() > 0);
        return home;
    }

    /** Home, once its boxes carry the server's product groups. */
    public static HomeActivity openHomeOnceProductGroupsLoaded() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> !home.productGroupIdList.get(0).startsWith("box_"));
        return home;
    }

    /** Home, once its first slider has its pages and its boxes carry the server's product groups. */
    public static HomeActivity openHomeOnceSliderAndProductGroupsLoaded() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> home.pagerAdapter.getCount() > 0 && !home.productGroupIdList.get(0).startsWith("box_"));
        return home;
    }

    /** Home's spare-parts button, then the search form once its pick lists have arrived. */
    public static SearchSparePartsActivity openSparePartsSearchForm(HomeActivity home) {
        home.searchSparePartsLayout.performClick();
        SearchSparePartsActivity form = buildStartedActivity(home, SearchSparePartsActivity.class);
        waitFor(() -> form.mainProductNameList.size() > 1);
        return form;
    }

    /** The spare-parts search form, opened from Home once Home has its product groups. */
    public static SearchSparePartsActivity openSparePartsSearchForm() {
        return openSparePartsSearchForm(openHomeOnceProductGroupsLoaded());
    }

    /** Home, its spare-parts button, a search for the description, and the list it opens once it shows rows. */
    public static SparePartsListActivity openSparePartsResults(String description) {
        SearchSparePartsActivity form = openSparePartsSearchForm();
        form.descriptionEditText.setText(description);
        form.searchLayout.performClick();
        SparePartsListActivity list = buildStartedActivity(form, SparePartsListActivity.class);
        waitFor(() -> list.listView.getChildCount() > 0);
        return list;
    }

    /** The company's detail screen, then its right button, then the company's spare-parts form once its lists have arrived. */
    public static SearchCompanySparePartsActivity openCompanySparePartsSearchForm(String companyId) {
        CompanyDetailActivity detail = buildActivity(CompanyDetailActivity.class,
                new Intent(app(), CompanyDetailActivity.class).putExtra("CompanyId", companyId));
        waitFor(() -> !detail.cdnameStr.isEmpty());
        detail.navigationBarRightButton.performClick();
        SearchCompanySparePartsActivity form = buildStartedActivity(detail, SearchCompanySparePartsActivity.class);
        waitFor(() -> form.mainProductNameList.size() > 1);
        return form;
    }

    /** Home's request-parts button and the list it opens, once the list has rows. */
    public static RequestPartsListActivity openRequestPartsList(HomeActivity home) {
        home.findViewById(R.id.request_parts_layout).performClick();
        RequestPartsListActivity list = Robolectric.buildActivity(RequestPartsListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> list.adapter.getCount() > 0);
        return list;
    }

    // ---------------------------------------------------------------- reading what a screen shows

    /** The text of a TextView (or EditText). */
    public static String textOf(View textView) {
        return ((TextView) textView).getText().toString();
    }

    /** The text of the TextView with the id inside the view. */
    public static String textOf(View parent, int id) {
        return textOf(parent.findViewById(id));
    }

    /** The text of the activity's TextView with the id. */
    public static String textOf(Activity activity, int id) {
        return textOf(activity.findViewById(id));
    }

    /** What Glide was asked to load into the view. */
    public static String glideModel(View imageView) {
        Object request = imageView.getTag();
        try {
            Field model = request.getClass().getDeclaredField("model");
            model.setAccessible(true);
            return String.valueOf(model.get(request));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The image the advertisement slider page at position loads. */
    public static String sliderImage(FragmentActivity screen, int position) {
        ShadowLooper.idleMainLooper();
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            if (page.getArguments() != null && page.getArguments().getInt("Position") == position) {
                return glideModel(page.getView().findViewById(R.id.background_image));
            }
        }
        throw new AssertionError("no slider page " + position);
    }

    /** Each product row of the list as shown: image file, description, vehicle brand, vehicle model, product brand. */
    public static List<List<String>> productRows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String image = glideModel(row.findViewById(R.id.item_imageview));
            rows.add(Arrays.asList(image.substring(AsynRestClient.productImagePath.length()), textOf(row, R.id.description_textview),
                    textOf(row, R.id.vehicle_brand_textview), textOf(row, R.id.vehicle_model_textview),
                    textOf(row, R.id.product_brand_textview)));
        }
        return rows;
    }

    /** The descriptions of the list's product rows, read as productRows reads them. */
    public static List<String> productDescriptions(ListView list) {
        List<String> out = new ArrayList<>();
        for (List<String> row : productRows(list)) {
            out.add(row.get(1));
        }
        return out;
    }

    /** Waits until the list has rows or the screen says "No result found". */
    public static void waitForRowsOrNoResult(Activity screen, ListView list) {
        waitFor(() -> list.getCount() > 0 || texts(screen).contains("No result found"));
    }

    /** Whether the screen's SwipeRefreshLayout shows its spinner. */
    public static boolean isRefreshing(Activity screen) {
        return ((SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout)).isRefreshing();
    }

    /** Scrolls the row at the position into view and returns its view. */
    public static View rowAt(ListView list, int position) {
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Whether the picture in the view has about this colour at its middle. */
    public static boolean showsColour(ImageView view, int rgb) {
        Drawable d = view.getDrawable();
        d = d == null ? null : d.getCurrent();
        Bitmap b = d instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) d).getBitmap()
                : d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        if (b == null) {
            return false;
        }
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((c >> shift & 0xff) - (rgb >> shift & 0xff)) > 16) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- pick dialogs

    /** Opens the picker behind the row, returns its entries as shown and closes it. */
    public static List<String> pickerOptions(View row) {
        ListView list = openPicker(row);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.close_imageview).performClick();
        return shown;
    }

    /** Opens the picker behind the row and taps the entry shown as label. */
    public static void pickOption(View row, String label) {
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

    /** Taps the opener of a selection dialog and the dialog's row (built by its adapter, shown or not). */
    public static void chooseRow(View opener, int row) {
        opener.performClick();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
    }

    /** Taps the screen's layout with the id, which opens a selection dialog, and the dialog's row. */
    public static void chooseRow(Activity screen, int layoutId, int row) {
        chooseRow(screen.findViewById(layoutId), row);
    }

    // ---------------------------------------------------------------- gestures

    /** A slow finger drag from y=from to y=to (five moves a second apart, no fling). */
    public static void slowDrag(View v, int from, int to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 * i, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_UP, 100, to, 0));
    }

    /** A drag down the middle of the view from fromY to toY, held still before letting go so that a list stops instead of flinging. */
    public static void dragAndHold(View v, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        int x = v.getWidth() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_MOVE, x, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The last row shown, then a short upward slow drag: the list comes to rest at its bottom. */
    public static void scrollToBottom(ListView list) {
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        slowDrag(list, 200, 150);
    }

    /** Scrolls the last row into view and lets a slow drag end there, as a user reaching the bottom does. */
    public static void dragToBottom(ListView list) {
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x, y - 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, x, y - 60, 0));
    }

    /** A finger swipe from right to left across the pager. */
    public static void swipeLeft(View pager) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f, x = pager.getWidth() * 0.8f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x - step * pager.getWidth() * 0.12f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.6f, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A completed pull-down: calls the SwipeRefreshLayout's refresh listener, as the end of its (undrawn) animation would. */
    public static void pullToRefreshByListener(Activity screen) {
        SwipeRefreshLayout layout = screen.findViewById(R.id.swipe_refresh_layout);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Drags the list to its top, pulls the refresh layout down and lets go, then ends the (undrawn) spinner animation. */
    public static void pullToRefreshByDrag(Activity screen, ListView list) {
        for (int i = 0; i < 60 && list.getChildCount() > 0 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
            dragAndHold(list, list.getHeight() / 4, list.getHeight() * 3 / 4);
        }
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh_layout);
        dragAndHold(swipe, 10, swipe.getHeight() - 10);
        assertTrue(swipe.isRefreshing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                ReflectionHelpers.callInstanceMethod(View.class, swipe.getChildAt(i), "onAnimationEnd");
            }
        }
    }

    // ---------------------------------------------------------------- data

    /** Sets the version the store page names; returns the one it named before. */
    public static String setStoreVersion(String version) throws Exception {
        try (Connection c = db()) {
            ResultSet rs = c.createStatement().executeQuery("SELECT version FROM app_release WHERE package = 'my.com.calrotia.android'");
            rs.next();
            String before = rs.getString(1);
            try (PreparedStatement ps = c.prepareStatement("UPDATE app_release SET version = ? WHERE package = 'my.com.calrotia.android'")) {
                ps.setString(1, version);
                ps.executeUpdate();
            }
            return before;
        }
    }
}
