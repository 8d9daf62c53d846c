/*
 * Robolectric tests of LauncherActivity's top status badges and of the lock and theme buttons in
 * its dock, on a 1920×720 landscape configuration. Each test builds the desktop with
 * LauncherDesktopTest.desktop(), which records its activity controllers, and tearDown closes them
 * through closeAll. Results are read from started activities and services, toasts and the
 * application's broadcasts.
 */
package com.welrerio.launcher;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.launcher.ThemeColors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The desktop's top badges and its dock's fixed buttons, each tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land")
public class LauncherBarsTest {
    @org.junit.After
    public void tearDown() {
        // The desktop and gate opened in this test are destroyed, so their receivers and views do
        // not react during later tests.
        LauncherDesktopTest.closeAll();
    }

    /**
     * Package name of the car's own control app. Installing it in the shadow package manager gives
     * the settings badge a service to start.
     */
    static final String OEM_CAR_CONTROL = "com.rightware.kanzi.c11carcontrol202008";

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s in all), idling the main looper after each
     * sleep so work handed over from other threads runs. The final assert fails the test if the
     * condition never held.
     */
    private static void waitFor(java.util.function.BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok.getAsBoolean());
    }

    /**
     * Broadcasts are listed in send order, so the last entry is the one the click just sent; an
     * empty list throws.
     */
    private static Intent last(List<Intent> sent) {
        return sent.get(sent.size() - 1);
    }

    @Test
    public void topBadgesOpenNetworkSettingsTheCarsOwnPagesAndDefrost() {
        LauncherActivity l = LauncherDesktopTest.desktop();
        l.findViewById(R.id.ic_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(l).getNextStartedActivity().getAction());
        l.findViewById(R.id.ic_cellular).performClick();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(l).getNextStartedActivity().getAction());

        // Before the car-control package is installed, the Bluetooth badge has no page to open and
        // only shows a toast.
        l.findViewById(R.id.ic_bt).performClick();
        assertEquals("这台车上没有原车蓝牙页面", ShadowToast.getTextOfLatestToast());
        shadowOf(l.getPackageManager()).installPackage(new android.content.pm.PackageInfo() {{ packageName = OEM_CAR_CONTROL; }});
        l.findViewById(R.id.ic_oem_set).performClick();
        // The settings badge starts a service in that package; its state extra is the string "2",
        // not an int.
        Intent oem = shadowOf(l).getNextStartedService();
        assertEquals(OEM_CAR_CONTROL, oem.getComponent().getPackageName());
        assertEquals("CarPageStatus", oem.getStringExtra("type"));
        assertEquals("2", oem.getStringExtra("state"));

        // Defrost answers in two ways, a toast and a broadcast with type FrontDefrost and int
        // state 1.
        l.findViewById(R.id.ic_defrost).performClick();
        assertEquals("前除雾已打开", ShadowToast.getTextOfLatestToast());
        Intent defrost = last(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        assertEquals("FrontDefrost", defrost.getStringExtra("type"));
        assertEquals(1, defrost.getIntExtra("state", -1));
    }

    @Test
    public void lockButtonSendsTheLockAndThemeButtonFlipsDayAndNight() throws Exception {
        LauncherActivity l = LauncherDesktopTest.desktop();
        Application app = RuntimeEnvironment.getApplication();
        l.findViewById(R.id.dock_lock).performClick();
        // waitFor uses real sleeps, so the lock toast may arrive from work off the main thread; a
        // single idle could read it too early.
        waitFor(() -> "已发送上锁指令".equals(ShadowToast.getTextOfLatestToast()));
        Intent last = last(shadowOf(app).getBroadcastIntents());
        assertEquals("VEHICLE_LOCK", last.getStringExtra("type"));
        assertEquals(1, last.getIntExtra("state", -1));
        assertEquals("车门已上锁", l.findViewById(R.id.dock_lock).getContentDescription());

        // Only the change is checked, so the test passes whichever theme the desktop started in.
        boolean dark = ThemeColors.isDark();
        l.findViewById(R.id.dock_theme).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(dark, ThemeColors.isDark());
    }
}
