/*
 * Opens the product-picture gallery in Robolectric and checks how pinch zoom and paging interact,
 * and the page label. `gallery` walks from a spare-parts search to the first result's Pictures tab
 * and taps a picture. It then starts the gallery and waits until every attached page holds a
 * drawable. `pinch` feeds two-finger MotionEvents built by `event` into the pager, and `shown`
 * finds the page whose left edge sits at the pager's scroll offset so its scale can be read.
 */
package my.com.calrotia.android.activity;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.nostra13.universalimageloader.ImageGalleryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import my.com.calrotia.android.AppTesting;
import my.com.calrotia.android.R;
import my.com.calrotia.android.fragment.ProductPictureFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The zoomable gallery, opened by tapping a picture on the product detail's Pictures tab. */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryActivityTest {

    @Before
    public void setUp() {
        AppTesting.server();
        AppTesting.grantAll();
    }

    @Test
    public void pinchingToZoomStopsPagingUntilTheScaleIsBackToOne() {
        ImageGalleryActivity gallery = gallery("brake pad front", 0);
        ViewPager pager = gallery.findViewById(R.id.pager);
        // Position 0 of three pictures gives the only label, "1 of 3".
        assertEquals(Arrays.asList("1 of 3"), AppTesting.texts(gallery));

        // Half span 90 to 200 moves the fingers from 180 to 400 pixels apart, so the image zooms
        // in.
        pinch(pager, 90, 200);
        assertTrue(shown(pager).getScale() > 1);
        AppTesting.swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());
        // A scroll of 0 shows the pager did not even partly move while zoomed.
        assertEquals(0, pager.getScrollX());
        assertEquals(Arrays.asList("1 of 3"), AppTesting.texts(gallery));

        // Shrinking from 200 to 170 is a factor of 0.85, which leaves the scale above 1, so paging
        // stays blocked.
        pinch(pager, 200, 170);
        assertTrue(shown(pager).getScale() > 1);
        AppTesting.swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());

        // 200 to 86 shrinks by about 0.43, enough to bring the scale down to exactly 1, after
        // which a swipe pages again.
        pinch(pager, 200, 86);
        assertEquals(1f, shown(pager).getScale(), 0f);
        AppTesting.swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Arrays.asList("2 of 3"), AppTesting.texts(gallery));
    }

    @Test
    public void aSingleImageIsLeftUntitled() {
        ImageGalleryActivity gallery = gallery("timing belt", 0);
        // One picture gives one page and no "1 of 1" label.
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(Collections.emptyList(), AppTesting.texts(gallery));
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Home, a spare-parts search for the description, the first row's detail, its Pictures tab, and
     * a tap on the picture at position; the gallery waits until its pages show their images.
     */
    private static ImageGalleryActivity gallery(String description, int position) {
        SparePartsListActivity list = AppTesting.openSparePartsResults(description);
        list.listView.performItemClick(list.listView.getChildAt(0), 0, 0);
        ProductDetailActivity detail = AppTesting.buildStartedActivity(list, ProductDetailActivity.class);
        // The item number view appearing shows the detail has loaded its data.
        AppTesting.waitFor(() -> detail.findViewById(R.id.item_number_textview) != null);
        detail.pictureSection.performClick();
        // Idling lets the fragment transaction for the Pictures tab commit before the tab is
        // looked up.
        ShadowLooper.idleMainLooper();
        Fragment tab = detail.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment page : tab.getChildFragmentManager().getFragments()) {
            // Only the page whose position matches is tapped; if none matches, nothing is tapped.
            if (((ProductPictureFragment) page).position == position) {
                ((ProductPictureFragment) page).imageSlide.performClick();
            }
        }
        ImageGalleryActivity gallery = AppTesting.buildStartedActivity(detail, ImageGalleryActivity.class);
        ViewPager pager = gallery.findViewById(R.id.pager);
        AppTesting.waitFor(() -> {
            // Only pages the pager has attached as children are checked.
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (((ImageViewTouch) pager.getChildAt(i).findViewById(R.id.image)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
        return gallery;
    }

    /** The zoomable image of the page in view. */
    private static ImageViewTouch shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // With item 0 current the scroll is 0, so the child laid out at left 0 is the one in
            // view.
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(R.id.image);
            }
        }
        throw new AssertionError("no page in view");
    }

    /** Two fingers on the image, one above the other, moving from one distance apart to another. */
    private static void pinch(ViewPager pager, float fromHalfSpan, float toHalfSpan) {
        long t = SystemClock.uptimeMillis();
        // Both fingers sit on the pager's centre line, one above and one below its middle.
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y - fromHalfSpan));
        // The pointer index 1 is packed into the action so the second finger's down is reported as
        // its own.
        pager.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x, y - fromHalfSpan, x, y + fromHalfSpan));
        float half = fromHalfSpan;
        for (int step = 1; step <= 5; step++) {
            // Linear steps, e.g. 90 to 200 gives 112, 134, 156, 178, 200.
            half = fromHalfSpan + (toHalfSpan - fromHalfSpan) * step / 5;
            // Moves are 20 ms apart, at t+30 through t+110.
            pager.dispatchTouchEvent(event(t, t + 10 + step * 20, MotionEvent.ACTION_MOVE, x, y - half, x, y + half));
        }
        pager.dispatchTouchEvent(event(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x, y - half, x, y + half));
        pager.dispatchTouchEvent(event(t, t + 140, MotionEvent.ACTION_UP, x, y - half));
        // Queued main-thread work from the gesture runs before the caller reads the scale.
        ShadowLooper.idleMainLooper();
    }

    /** A touch event with one pointer per (x, y) pair. */
    private static MotionEvent event(long downTime, long time, int action, float... xy) {
        // An odd trailing value would be dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta and button state 0, x and y precision 1, device, edge flags, source and flags 0.
        return MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
