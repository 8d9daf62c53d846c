/*
 * Drives IxriViaManager, which puts a floating back button on each display, restores its saved
 * size, opacity and per-display position, saves drags, and turns taps into back presses for that
 * display. The tests read and reset the manager's static fields (overlayViews, overlayParams,
 * press counters), so freshPressState zeroes the press state before every test. Back presses reach
 * the system as global actions of the KeyControlService or XpDialogClicker accessibility services,
 * which tests bind by hand and whose shadows record the actions. Several tests poll with short
 * sleeps while idling the main looper, waiting for those actions or views.
 */
package app.ixrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.welrerio.launcher.system.KeyControlService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

/** Float back key: a button on displays 0 and 1 with the saved size, opacity and position; drag saves; a tap sends back. */
@RunWith(RobolectricTestRunner.class)
public class FloatBackKeyTest {
    @Before
    public void freshPressState() {
        // Robolectric keeps the app's statics from test to test; a car starts the program with none.
        IxriViaManager.lastPressTime = IxriViaManager.windowStart = IxriViaManager.cooldownUntil = 0;
        IxriViaManager.pressCount = 0;
    }

    @Test
    public void buttonsAttachWithSavedLookAndADragIsRemembered() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowDisplayManager.addDisplay("w1280dp-h480dp");
        // commit writes synchronously, so attachOverlays reads these values. For display 1 the
        // size is 96 dp, opacity 50 and position (100, 40).
        IxriViaManager.getPrefs(ctx).edit().putInt("size_dp", 96).putInt("opacity", 50)
                .putInt("x_1", 100).putInt("y_1", 40).commit();

        IxriViaManager.attachOverlays(ctx);
        // Display 0 gets a button too, even though nothing is saved for it.
        assertTrue(IxriViaManager.overlayViews.containsKey(0));
        View b = IxriViaManager.overlayViews.get(1);
        WindowManager.LayoutParams lp = IxriViaManager.overlayParams.get(1);
        // Opacity 50 becomes alpha 0.5.
        assertEquals(0.5f, b.getAlpha(), 0.001f);
        assertEquals(100, lp.x);
        assertEquals(40, lp.y);
        float d = b.getContext().getResources().getDisplayMetrics().density;
        // The width is 96 dp converted to pixels and rounded, so at density 1.0 it is 96 px.
        assertEquals(Math.round(96 * d), lp.width);

        long t = SystemClock.uptimeMillis();
        // The drag moves by (+200, +100) from (10, 10) to (210, 110), so after release x_1 = 100 +
        // 200 = 300 and y_1 = 40 + 100 = 140.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 210, 110, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 210, 110, 0));
        assertEquals(300, IxriViaManager.getPrefs(ctx).getInt("x_1", -1));
        assertEquals(140, IxriViaManager.getPrefs(ctx).getInt("y_1", -1));

        // Turning the feature off removes every overlay view.
        IxriViaManager.setEnabled(ctx, false);
        assertTrue(IxriViaManager.overlayViews.isEmpty());
    }

    @Test
    public void backPressesAreDebouncedAndThreeInSixSecondsCoolDown() {
        IxriViaManager.appContext = RuntimeEnvironment.getApplication();
        // The clock starts well past zero, so the first press is not judged against a last press
        // time of 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        IxriViaManager.handleBackPress(1);
        long first = IxriViaManager.lastPressTime;
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        // Only 300 ms after the first press, this press is ignored, so lastPressTime does not
        // move.
        IxriViaManager.handleBackPress(1);
        assertEquals(first, IxriViaManager.lastPressTime);
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        IxriViaManager.handleBackPress(1);
        ShadowSystemClock.advanceBy(Duration.ofMillis(800));
        // Counted presses now fall at 0, 1000 and 1800 ms. That makes three within 6 s, which sets
        // a cooldown that ends in the future.
        IxriViaManager.handleBackPress(1);
        assertTrue(IxriViaManager.cooldownUntil > SystemClock.uptimeMillis());
    }

    @Test
    public void aTapOnTheMainScreenKeySendsBackToTheAppInFront() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // The car has been up a while: a first press is no double tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // This global setting tells the manager which activity is in front on display 0.
        Settings.Global.putString(ctx.getContentResolver(), "display_0_resume", "com.leapmotor.autonavi/.MainActivity");
        // The car binds the accessibility service that sends the global back.
        ServiceController<KeyControlService> sc = Robolectric.buildService(KeyControlService.class).create();
        KeyControlService svc = sc.get();
        // Called by hand, as the system would do on binding, so the service can send global
        // actions.
        svc.onServiceConnected();
        IxriViaManager.attachOverlays(ctx);
        View b = IxriViaManager.overlayViews.get(0);
        long t = SystemClock.uptimeMillis();
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Down and up 80 ms apart at the same point count as a tap, not a drag.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 10, 10, 0));
        // Waits up to 200 × 50 ms, about 10 s, for the back action to arrive.
        for (int i = 0; i < 200 && shadowOf(svc).getGlobalActionsPerformed().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(svc).getGlobalActionsPerformed());
        sc.destroy();
    }

    @Test
    public void anAppThatIgnoresBackIsLeftForTheDesktop() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        Settings.Global.putString(ctx.getContentResolver(), "display_0_resume", "com.leapmotor.autonavi/.MainActivity");
        ServiceController<KeyControlService> sc = Robolectric.buildService(KeyControlService.class).create();
        sc.get().onServiceConnected();
        ServiceController<com.welrerio.launcher.a11y.XpDialogClicker> wc =
                Robolectric.buildService(com.welrerio.launcher.a11y.XpDialogClicker.class).create();
        com.welrerio.launcher.a11y.XpDialogClicker clicker = wc.get();
        // onServiceConnected is called through reflection with setAccessible, because it cannot be
        // called directly from here.
        java.lang.reflect.Method connected = clicker.getClass().getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(clicker);   // as the car binds it
        android.view.accessibility.AccessibilityEvent e =
                android.view.accessibility.AccessibilityEvent.obtain(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName("com.leapmotor.autonavi");
        e.setClassName("com.leapmotor.autonavi.MainActivity");
        // A window-state event records that this app came to the front, 5 s before the press.
        clicker.onAccessibilityEvent(e);   // the app came up a while ago
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));

        IxriViaManager.handleBackPress(0);
        // Back goes out, no window changes within 600 ms: the check sends the car home.
        for (int i = 0; i < 200 && shadowOf(clicker).getGlobalActionsPerformed().isEmpty(); i++) {
            Thread.sleep(50);
            // Each round moves the clock ahead 100 ms, so a delayed check, such as the 600 ms
            // wait, comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(clicker).getGlobalActionsPerformed());
        // Going home is paired with a toast telling the user that the app did not accept back.
        assertEquals("这个应用不接返回，已回桌面", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        sc.destroy();
        wc.destroy();
    }

    @Test
    public void passengerKeyWithNothingCastShowsItsHintOnThatScreen() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        ShadowDisplayManager.addDisplay("w1280dp-h480dp");
        // An empty package with false records that nothing is projected on display 1.
        app.labels.AppManager.setProjectedPackage(1, ctx, "", false);
        IxriViaManager.handleBackPress(1);
        android.hardware.display.DisplayManager dm = ctx.getSystemService(android.hardware.display.DisplayManager.class);
        // The hint is added through display 1's own WindowManager, whose shadow lists the views
        // added to it.
        WindowManager wm = ctx.createDisplayContext(dm.getDisplay(1)).getSystemService(WindowManager.class);
        String shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews())
                if (v instanceof android.widget.TextView) shown = ((android.widget.TextView) v).getText().toString();
        }
        // The hint appears on the passenger display itself.
        assertEquals("副屏当前没有可返回的页面", shown);
    }

    @Test
    public void ourPageClosedLateIsLeftToTheBackKeyAlone() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        ServiceController<KeyControlService> sc = Robolectric.buildService(KeyControlService.class).create();
        KeyControlService svc = sc.get();
        svc.onServiceConnected();
        org.robolectric.android.controller.ActivityController<com.welrerio.launcher.WorkLogActivity> page =
                Robolectric.buildActivity(com.welrerio.launcher.WorkLogActivity.class).setup();
        IxriViaManager.handleBackPress(0);
        // The main thread is busy past the 1.5 s wait for the direct close.
        Thread.sleep(2500);
        for (int i = 0; i < 200 && shadowOf(svc).getGlobalActionsPerformed().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(svc).getGlobalActionsPerformed());
        // The page is not also closed directly once the back key went out for it.
        assertFalse(page.get().isFinishing());
        // Takes the activity and service down so they do not outlive this test.
        page.pause().stop().destroy();
        sc.destroy();
    }
}
