/*
 * Runs the app's launch path under Robolectric and prints the home screen's state to standard
 * output; nothing is asserted. It starts AppTesting's server and grants every permission. It then
 * builds the launcher activity and lets the main looper run. Finally it builds the second activity
 * from the intent the first one started while the looper ran. The printouts come only after a wait
 * for the home screen's adapters and lists to fill.
 */
package my.com.calrotia.android;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import my.com.calrotia.android.activity.HomeActivity;
import my.com.calrotia.android.activity.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the launcher's run of the app under Robolectric, against stubs/server.
 * It opens SplashActivity, follows it to HomeActivity and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        System.out.println("server: " + AppTesting.server());
        AppTesting.grantAll();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Advances the main looper's clock by two seconds, so work the splash posts with a delay
        // of up to that long runs; getNextStartedActivity below only sees an intent started during
        // this idle.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Polls until both sliders and the featured grid have rows and the first product-group id
        // no longer has the "box_" prefix; the printouts below read these same fields.
        AppTesting.waitFor(() -> home.pagerAdapter != null && home.pagerAdapter2.getCount() > 0
                && home.gridAdapter.getCount() > 0 && !home.productGroupIdList.get(0).startsWith("box_"));
        System.out.println("Home screen (" + home.getClass().getSimpleName() + ")");
        for (String text : AppTesting.texts(home)) {
            System.out.println("  " + text);
        }
        System.out.println("first slider: " + home.pagerAdapter.getCount() + " pages");
        System.out.println("second slider: " + home.pagerAdapter2.getCount() + " pages");
        System.out.println("product-group boxes: " + home.productGroupIdList.size() + " " + home.productGroupNameList);
        System.out.println("featured companies: " + home.gridAdapter.getCount() + " " + home.featureCompanyNameList);
    }
}
