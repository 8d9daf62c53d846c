package app.ixrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Float back key: a button on displays 0 and 1 with the saved size, opacity and position; drag saves. */
@RunWith(RobolectricTestRunner.class)
public class FloatBackKeyTest {
    @Test
    public void buttonsAttachWithSavedLookAndADragIsRemembered() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowDisplayManager.addDisplay("w1280dp-h480dp");
        IxriViaManager.getPrefs(ctx).edit().putInt("size_dp", 96).putInt("opacity", 50)
                .putInt("x_1", 100).putInt("y_1", 40).commit();

        IxriViaManager.attachOverlays(ctx);
        assertTrue(IxriViaManager.overlayViews.containsKey(0));
        View b = IxriViaManager.overlayViews.get(1);
        WindowManager.LayoutParams lp = IxriViaManager.overlayParams.get(1);
        assertEquals(0.5f, b.getAlpha(), 0.001f);
        assertEquals(100, lp.x);
        assertEquals(40, lp.y);
        float d = b.getContext().getResources().getDisplayMetrics().density;
        assertEquals(Math.round(96 * d), lp.width);

        long t = SystemClock.uptimeMillis();
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 210, 110, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 210, 110, 0));
        assertEquals(300, IxriViaManager.getPrefs(ctx).getInt("x_1", -1));
        assertEquals(140, IxriViaManager.getPrefs(ctx).getInt("y_1", -1));

        IxriViaManager.setEnabled(ctx, false);
        assertTrue(IxriViaManager.overlayViews.isEmpty());
    }

    @Test
    public void backPressesAreDebouncedAndThreeInSixSecondsCoolDown() {
        IxriViaManager.appContext = RuntimeEnvironment.getApplication();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        IxriViaManager.handleBackPress(1);
        long first = IxriViaManager.lastPressTime;
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        IxriViaManager.handleBackPress(1);
        assertEquals(first, IxriViaManager.lastPressTime);
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        IxriViaManager.handleBackPress(1);
        ShadowSystemClock.advanceBy(Duration.ofMillis(800));
        IxriViaManager.handleBackPress(1);
        assertTrue(IxriViaManager.cooldownUntil > SystemClock.uptimeMillis());
    }
}
