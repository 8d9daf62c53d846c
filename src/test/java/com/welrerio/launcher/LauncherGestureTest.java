/*
 * Robolectric tests that drive LauncherActivity with synthetic touches and virtual time on a
 * 1920×720 landscape configuration. touch builds a MotionEvent with fingers in a row, and swipe
 * sends down, an optional pointer-down, one move and an up through dispatchTouchEvent, then idles
 * the looper. openSpot gives a point in the top row where the swipe reaches the desktop itself.
 * Results come from WallpaperPager fields, PrefsProvider preferences, started activities, the
 * content view's bottom padding and the changeSystemuiVisibility global setting.
 */
package com.welrerio.launcher;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import app.adbwifi.DeviceSettings;
import app.adbwifi.DockVisibility;
import app.floatwindow.PrefsProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import com.welrerio.launcher.ui.WallpaperPager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Desktop wallpaper and gestures: a custom image shows, a swipe over the wallpaper or the carousel turns its page, three fingers left open all apps, one finger down hides the car's own bars, whose band the desktop gives back, and a swipe up the bottom edge brings a hidden bar back for a while. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land")
public class LauncherGestureTest {
    @org.junit.After
    public void tearDown() {
        // Desktops built through LauncherDesktopTest are destroyed after each test.
        LauncherDesktopTest.closeAll();
    }


    /** One event of a gesture with n fingers side by side, 40 px apart. */
    private static MotionEvent touch(long down, int action, int n, float x, float y) {
        // Pointer ids run 0 to n-1 and pointer i lies 40 px right of x. Three fingers at x=100
        // therefore touch 100, 140 and 180.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + 40 * i;
            coords[i].y = y;
        }
        // downTime stays the gesture start while eventTime is now. Meta and button state are 0, x
        // and y precision 1, and device, edge flags, source and flags 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static void swipe(LauncherActivity l, int fingers, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        l.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 1, x0, y0));
        // The pointer-down action carries the index of the last pointer. With 3 fingers that is 5
        // | (2 << 8) = 517.
        if (fingers > 1) l.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | ((fingers - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, x0, y0));
        // One move jumps straight to the end point. The up event has a single pointer, so the
        // extra fingers never send their own up.
        l.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, fingers, x1, y1));
        l.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 1, x1, y1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A point of the top row between the clock and the badges: nothing there takes touches. */
    private static float[] openSpot(LauncherActivity l) {
        // Centre of the top row in screen coordinates, the same space dispatchTouchEvent receives.
        View row = l.findViewById(R.id.top_row);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        return new float[] {at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f};
    }

    @Test
    public void swipeOverTheWallpaperTurnsAndKeepsItsPage() {
        LauncherActivity l = LauncherDesktopTest.desktop();
        float[] p = openSpot(l);
        // A 600 px swipe to the left moves to page 1, which is also stored as wallpaper_index.
        swipe(l, 1, p[0], p[1], p[0] - 600, p[1]);
        assertEquals(1, ((WallpaperPager) l.findViewById(R.id.wallpaper_pager)).currentPage);
        assertEquals(1, PrefsProvider.getPrefs(l).getInt("wallpaper_index", 0));
    }

    @Test
    public void customImageSetAsWallpaperShowsOnTheDesktop() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(48, 27, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PrefsProvider.setCurrentWallpaper(RuntimeEnvironment.getApplication(), image.getPath());
        WallpaperPager pager = LauncherDesktopTest.desktop().findViewById(R.id.wallpaper_pager);
        // Waits at most 200 × 20 ms for the picture to be decoded.
        for (int i = 0; i < 200 && pager.mainBitmap == null; i++) {
            Thread.sleep(20); // decoded on its own thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The custom image is expected on page 6 at its own 48 px width.
        assertEquals(6, pager.currentPage);
        assertEquals(48, pager.mainBitmap.getWidth());
    }

    @Test
    public void carouselTurnsThePageEachIntervalAndWaitsAFullOneAfterASwipe() {
        // the desktop settings' switch and its 30 s choice
        PrefsProvider.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("wallpaper_carousel", true)
                .putLong("wallpaper_carousel_interval", PrefsProvider.carouselIntervals[0]).commit();
        LauncherActivity l = LauncherDesktopTest.desktop();
        WallpaperPager pager = l.findViewById(R.id.wallpaper_pager);
        // 31 s covers the first 30 s turn, so the page is 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, pager.currentPage);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // mid-interval
        float[] p = openSpot(l);
        // The swipe comes 15 s into an interval and turns the page to 2. 20 s later the carousel
        // has not moved, so the swipe restarted the wait.
        swipe(l, 1, p[0], p[1], p[0] - 600, p[1]);
        assertEquals(2, pager.currentPage);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(2, pager.currentPage);
        // 31 s after the swipe, a full 30 s interval has passed, so the page is 3 and that index
        // is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(3, pager.currentPage);
        assertEquals(3, PrefsProvider.getPrefs(l).getInt("wallpaper_index", 0));
    }

    @Test
    public void threeFingersLeftOpenAllApps() {
        LauncherActivity l = LauncherDesktopTest.desktop();
        float[] p = openSpot(l);
        // A 200 px leftward swipe with three fingers starts AllAppsActivity instead of turning the
        // wallpaper.
        swipe(l, 3, p[0], p[1], p[0] - 200, p[1]);
        assertEquals(AllAppsActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void carBarsShownTakeTheBottomBandAndOneFingerDownHidesThem() throws InterruptedException {
        LauncherActivity l = LauncherDesktopTest.desktop();
        View content = l.findViewById(R.id.launcher_content);
        // 1 here and 0 after the downward swipe show the bars shown and hidden.
        assertEquals(1, Settings.Global.getInt(l.getContentResolver(), "changeSystemuiVisibility", 1));
        // the bar must stay shown 1.2 s (wall clock) before the desktop gives way to it
        Thread.sleep(1300);
        // After the real wait, idling runs the posted work, and the content reserves 120dp of
        // bottom padding for the bars.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Math.round(120 * l.getResources().getDisplayMetrics().density), content.getPaddingBottom());

        float[] p = openSpot(l);
        // A one-finger 200 px swipe down hides the bars at once, and 300 ms later the padding is
        // gone.
        swipe(l, 1, p[0], p[1], p[0], p[1] + 200);
        assertEquals(0, Settings.Global.getInt(l.getContentResolver(), "changeSystemuiVisibility", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, content.getPaddingBottom());
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void swipeUpTheBottomEdgeBringsTheHiddenBarBackForAWhile() {
        // as in a new process, the app sets up its control of the car's bar when it starts
        DeviceSettings.initialized = false;
        // The stored hide flag makes the desktop start with the bar hidden, so the setting reads
        // 0.
        RuntimeEnvironment.getApplication().getSharedPreferences("xp_dock", 0).edit().putBoolean("hide", true).commit();
        LauncherActivity l = LauncherDesktopTest.desktop();
        assertEquals(0, Settings.Global.getInt(l.getContentResolver(), "changeSystemuiVisibility", 1));
        long t = SystemClock.uptimeMillis();
        // The swipe runs from y=715, near the bottom of the 720-high screen, up to 600 on the edge
        // view DockVisibility holds, with 100 ms between down and up.
        DockVisibility.edgeView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 960, 715, 0));
        DockVisibility.edgeView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 960, 600, 0));
        // the desktop's watchdogs leave it shown until the hold ends, then it hides again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // 4 s after the swipe the bar is still shown; 2 s more and the setting is back to 0.
        assertEquals(1, Settings.Global.getInt(l.getContentResolver(), "changeSystemuiVisibility", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, Settings.Global.getInt(l.getContentResolver(), "changeSystemuiVisibility", 1));
    }
}
