/*
 * Tests the UpdateHandler library against a store version that AppTesting controls, using a
 * throwaway AppCompatActivity for each launch. launch() configures the handler, waits for its
 * background thread named "UpdateHandler" to end, then idles the main looper so the listener call
 * or alert arrives. One test checks that setCount limits which launches report; the other checks
 * which store versions count as newer and what the default alert says.
 */
package my.com.calrotia.android.activity;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import androidmads.updatehandler.app.UpdateHandler;
import androidmads.updatehandler.app.UpdateListener;
import my.com.calrotia.android.AppTesting;

import static org.junit.Assert.assertEquals;

/** The update check HomeActivity starts, with the settings Home does not use. */
@RunWith(RobolectricTestRunner.class)
public class UpdateHandlerTest {

    @Before
    public void setUp() {
        AppTesting.server();
    }

    @Test
    public void withSetCountOnlyEveryNthLaunchAsks() {
        List<String> heard = new ArrayList<>();
        // Each launch uses a new activity, yet only the 3rd and 6th of seven launches report with
        // a count of 3. So the launch count outlives each activity.
        for (int launch = 1; launch <= 7; launch++) {
            final int n = launch;
            launch(3, false, (found, version) -> heard.add(n + ":" + found + ":" + version));
        }
        // The listener receives whether a newer version was found and the store's version string.
        assertEquals(Arrays.asList("3:false:1.0", "6:false:1.0"), heard);
    }

    @Test
    public void storeVersionIsNewerOnlyWhenItsNumbersAreHigher() throws Exception {
        Map<String, Boolean> cases = new LinkedHashMap<>();
        cases.put("1.0.1", true);
        cases.put("1.0.0", false);
        cases.put("0.10", false);
        // A version with no numbers gives false rather than an error.
        cases.put("Varies with device", false);
        cases.put("2", true);
        // setStoreVersion returns the previous value, which the finally block restores so later
        // tests see the original.
        String before = AppTesting.setStoreVersion("1.0");
        try {
            for (Map.Entry<String, Boolean> c : cases.entrySet()) {
                AppTesting.setStoreVersion(c.getKey());
                List<String> heard = new ArrayList<>();
                launch(1, false, (found, version) -> heard.add(found + ":" + version));
                // The case's version string is the assert message, so a failure names the case
                // that broke.
                assertEquals(c.getKey(), Arrays.asList(c.getValue() + ":" + c.getKey()), heard);
            }
            // Without the what's-new setting the alert names the version instead.
            AppTesting.setStoreVersion("1.2");
            // With the default alert on, an empty listener is enough, because the result is read
            // from the dialog's text.
            launch(1, true, (found, version) -> {
            });
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("A new version (1.2) is available. Would you like to update now?",
                    ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        } finally {
            AppTesting.setStoreVersion(before);
        }
    }

    /** One launch: a new screen starts the check as HomeActivity does, and the store page's answer is handled. */
    private static void launch(int count, boolean alert, UpdateListener listener) {
        // Each launch needs its own started screen for the handler to attach to.
        Activity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        UpdateHandler handler = new UpdateHandler(screen);
        handler.start();
        handler.setCount(count);
        handler.showDefaultAlert(alert);
        handler.setOnUpdateListener(listener);
        // Polls until no live thread named "UpdateHandler" remains, meaning the store check has
        // finished off the main thread.
        AppTesting.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("UpdateHandler") && t.isAlive()));
        // Runs what the finished check posted to the main thread, such as the listener call or the
        // alert.
        ShadowLooper.idleMainLooper();
    }
}
