/*
 * Robolectric tests of SplashActivity's start-up. With permissions granted, it creates the temp
 * folder under the app path on external storage, then after a delay starts HomeActivity and
 * finishes. Without them, it asks for camera and storage in one request, and the answer passed to
 * onRequestPermissionsResult decides whether it asks again, opens Home or closes. Each test builds
 * a fresh activity with setup(), calls the result callback directly, and reads the shadow's
 * recorded requests and started intents. The main looper is advanced by hand so delayed posts and
 * dialog clicks actually run.
 */
package my.com.calrotia.android.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import my.com.calrotia.android.AppTesting;
import my.com.calrotia.android.data.AppDelegate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * assertArrayEquals compares in order, so SplashActivity must ask for the camera first and
     * storage second. The int arrays passed to onRequestPermissionsResult line up with these
     * positions.
     */
    private static final String[] BOTH = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Before
    public void setUp() {
        AppTesting.server();
    }

    @Test
    public void grantedStartCreatesFoldersAndOpensHomeAfterItsDelay() {
        AppTesting.grantAll();
        // setup() takes the activity through create, start and resume, so any work done when the
        // screen starts has already run here.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The storage directory's string is joined directly to AppDelegate.appPath, so appPath has
        // to supply its own leading separator for this to name a folder inside storage.
        File app = new File(Environment.getExternalStorageDirectory() + AppDelegate.appPath);
        assertTrue(new File(app, AppDelegate.tempFolder).isDirectory());

        ShadowActivity shadow = shadowOf(splash);
        // Nothing is started yet, which shows the Home launch is posted with a delay rather than
        // made during setup.
        assertNull(shadow.getNextStartedActivity());
        // Only tasks due within two seconds run. If the splash delay were longer, no intent would
        // be queued and the next line would fail.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(HomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void missingPermissionIsAskedAndTheAnswerDecides() {
        // grantAll is not called, so the activity has to request permissions. The request is kept
        // so later asserts can tell a new request from this one by identity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(SplashActivity.ASK_MULTIPLE_PERMISSION_REQUEST_CODE, asked.requestCode);
        assertArrayEquals(BOTH, asked.requestedPermissions);

        // A denial the user can still be asked about asks again.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Storage is denied but still has a rationale to show, so the activity requests again. The
        // new request has the same code and permissions, which is why the check is by identity
        // with assertNotSame.
        splash.onRequestPermissionsResult(asked.requestCode, BOTH, new int[]{GRANTED, DENIED});
        assertNotSame(asked, shadow.getLastRequestedPermission());
        assertArrayEquals(BOTH, shadow.getLastRequestedPermission().requestedPermissions);
        assertFalse(startedHome(shadow));

        // Granting both opens Home at once.
        AppTesting.grantAll();
        // grantAll first makes the shadow's real permission state agree with the GRANTED answer
        // passed in.
        splash.onRequestPermissionsResult(asked.requestCode, BOTH, new int[]{GRANTED, GRANTED});
        // The looper is not idled here, so on this path Home is started inside the callback
        // itself, not after the splash delay.
        assertTrue(startedHome(shadow));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aPermissionDeniedForGoodIsNotAskedAgainAndTheSplashCloses() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // No rationale was set, so the denial counts as final.
        splash.onRequestPermissionsResult(asked.requestCode, BOTH, new int[]{GRANTED, DENIED});
        // The same request object proves no second request was made.
        assertSame(asked, shadow.getLastRequestedPermission());
        assertFalse(startedHome(shadow));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void emptyAnswerShowsTheDialogWhoseOkAsksAgainAndCancelCloses() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();

        // Empty arrays are what Android passes when a permission request is interrupted. Here they
        // make the activity show its AlertDialog.
        splash.onRequestPermissionsResult(SplashActivity.ASK_MULTIPLE_PERMISSION_REQUEST_CODE, new String[0], new int[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a handler message, so the listener runs only
        // once the looper is idled.
        ShadowLooper.idleMainLooper();
        assertNotSame(asked, shadow.getLastRequestedPermission());

        splash.onRequestPermissionsResult(SplashActivity.ASK_MULTIPLE_PERMISSION_REQUEST_CODE, new String[0], new int[0]);
        // Showing the dialog alone does not close the splash; only its negative button does.
        assertFalse(splash.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the Cancel click's posted work runs, the activity is finishing.
        assertTrue(splash.isFinishing());
    }

    /**
     * getNextStartedActivity removes each intent as it returns it, so this drains the whole queue
     * and a later call sees only newer starts. Intents with no component are skipped.
     */
    private static boolean startedHome(ShadowActivity shadow) {
        for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
            if (i.getComponent() != null && HomeActivity.class.getName().equals(i.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
