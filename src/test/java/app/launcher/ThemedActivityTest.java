/*
 * Checks themed pages through activities built by Robolectric. AboutActivity is expected to be
 * recreated when ThemeColors changes mode; if the change comes while the page is stopped, it is
 * recreated only once the page starts again. DesktopSettingsActivity keeps the same instance and
 * retints its views in place. The swipe tests synthesize multi-pointer MotionEvents: only a long
 * enough three-finger rightward move finishes the page, and lifting one of three fingers ends the
 * gesture.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.welrerio.launcher.DesktopSettingsActivity;
import com.welrerio.launcher.R;
import com.welrerio.launcher.settings.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** 页面基类：按深浅色建页、模式变了重建（后台时回前台再重建）、三指右滑关页。 */
@RunWith(RobolectricTestRunner.class)
public class ThemedActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static int titleColor(Activity a) {
        return ((TextView) a.findViewById(R.id.page_title)).getCurrentTextColor();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageTakesTheModeAndIsRebuiltWhenItChanges() {
        ThemeColors.setMode(app, 2);
        idle();
        // setup() runs create, start and resume, so the page is in the foreground when the mode
        // changes.
        ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity dark = c.get();
        assertEquals(0xFFF2F4F7, titleColor(dark));
        assertEquals(0xFF101418, dark.getWindow().getStatusBarColor());

        ThemeColors.setMode(app, 1);
        idle();
        // After a recreation the controller returns the new instance, so a different reference
        // shows that the page was rebuilt.
        AboutActivity light = c.get();
        assertNotSame("the open page is rebuilt", dark, light);
        assertEquals(0xFF15181D, titleColor(light));
        assertEquals(0xFFF2F4F7, light.getWindow().getStatusBarColor());

        // 页面在后台时换了模式：回到前台才重建
        c.pause().stop();
        ThemeColors.setMode(app, 2);
        idle();
        assertSame(light, c.get());
        // The pending rebuild is expected only after the page starts and resumes again and the
        // main looper is idled.
        c.start().resume();
        idle();
        assertNotSame(light, c.get());
        assertEquals(0xFFF2F4F7, titleColor(c.get()));
    }

    /**
     * Depth-first search that returns the first TextView with exactly this text, or null; a null
     * result makes the callers below throw NullPointerException.
     */
    private static TextView text(android.view.View v, String s) {
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            TextView hit = text(((android.view.ViewGroup) v).getChildAt(i), s);
            if (hit != null) return hit;
        }
        return null;
    }

    @Test
    public void aPageRedrawnInPlaceRetintsItsHeaderToo() {
        ThemeColors.setMode(app, 1);
        idle();
        ActivityController<DesktopSettingsActivity> c = Robolectric.buildActivity(DesktopSettingsActivity.class).setup();
        DesktopSettingsActivity page = c.get();
        TextView title = text(page.getWindow().getDecorView(), "桌面与壁纸");
        assertEquals(0xFF15181D, title.getCurrentTextColor());
        // The title reference taken before the click is still checked afterwards, since the page
        // is expected to reuse its views rather than replace them.
        text(page.getWindow().getDecorView(), "深色").performClick();
        idle();
        assertSame("this page redraws in place", page, c.get());
        assertEquals(0xFFF2F4F7, title.getCurrentTextColor());
        assertEquals(0xFFF2F4F7, ((TextView) page.findViewById(R.id.row_title)).getCurrentTextColor());
    }

    /**
     * Pointer i gets id i, x = 100 + 60*i + dx and y = 300; for example, three pointers with dx
     * 300 sit at x 400, 460 and 520. The event time is fixed at 10 ms.
     */
    private static MotionEvent touch(int action, int pointers, float dx) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 60 * i + dx;
            coords[i].y = 300;
        }
        return MotionEvent.obtain(0, 10, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * One finger goes down, then each further finger arrives as POINTER_DOWN with its index, n-1,
     * shifted into the action bits, and a single MOVE shifts every finger by dx.
     */
    private static void swipe(Activity a, int fingers, float dx) {
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 0));
        for (int n = 2; n <= fingers; n++) {
            a.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, 0));
        }
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, fingers, dx));
    }

    @Test
    public void threeFingerRightSwipeClosesThePageTwoFingersDoNot() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        swipe(a, 2, 300);
        // The UP ends this gesture, so the next swipe starts from a fresh DOWN.
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 300));
        assertFalse(a.isFinishing());
        // With three fingers a 30 px move is expected to fall short of the closing distance, while
        // 300 px below reaches it.
        swipe(a, 3, 30);
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 30));
        assertFalse("a short move does not close", a.isFinishing());
        swipe(a, 3, 300);
        // No UP is sent, so the page must finish on the MOVE itself.
        assertTrue(a.isFinishing());
    }

    @Test
    public void liftingOneOfThreeFingersEndsTheSwipeSoTwoFingersDoNotClose() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        swipe(a, 3, 0);
        // POINTER_UP with index 2 lifts the third finger; the two-finger move of -300 that follows
        // must not finish the page.
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3, 0));
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, -300));
        assertFalse(a.isFinishing());
    }
}
