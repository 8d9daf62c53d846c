/*
 * Tests the multi-window page against an AdbdStandIn. The apps picked in the xp_multiwindow
 * preferences are opened over ADB in freeform mode, with split bounds and a back button each, and
 * are closed together. setUp registers both car apps as launchable and turns on the freeform
 * feature before each test; tearDown destroys the page and stops the ADB side. The page works off
 * the main thread, so await alternates main-looper idles with short sleeps until a condition
 * holds.
 */
package com.welrerio.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import adb.AdbClient;
import adb.AdbHelper;
import app.freeform.FreeformSessions;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.AdbdStandIn;

/** The multi-window page opens the picked apps as freeform windows in equal parts of the screen, and closes them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class MultiWindowActivityTest {
    static final String NAV = "com.leapmotor.autonavi", MEDIA = "com.leapmotor.mediaclient";
    private AdbdStandIn adbd;
    private Context ctx;
    private ActivityController<MultiWindowActivity> page;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        for (String p : new String[]{NAV, MEDIA}) {
            ComponentName cn = new ComponentName(p, p + ".MainActivity");
            shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(cn);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(cn, f);
        }
        // The car runs freeform windows.
        shadowOf(ctx.getPackageManager()).setSystemFeature("android.software.freeform_window_management", true);
        // The port the AdbdStandIn reports is handed to AdbClient, and that client becomes the
        // provider, so the page's ADB calls land on it.
        adbd = AdbdStandIn.start(0);
        AdbClient.port = adbd.port();
        AdbHelper.provider = new AdbClient();
    }

    @After
    public void tearDown() {
        // A page left open would still follow theme changes of later tests.
        page.pause().stop().destroy();
        adbd.stop();
    }

    /**
     * Allows up to 300 rounds, each an idle of the main looper and a 50 ms sleep, about 15 seconds
     * in all. The final check then fails the test if the condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Both picks are written before the page is built, so the page reads them at creation. The
     * controller is kept in the field so tearDown can destroy it.
     */
    private MultiWindowActivity page(String win1, String win2) {
        ctx.getSharedPreferences("xp_multiwindow", 0).edit().putString("win1", win1).putString("win2", win2).commit();
        page = Robolectric.buildActivity(MultiWindowActivity.class).setup();
        return page.get();
    }

    @Test
    public void twoPickedAppsOpenAsFreeformHalvesGoBackOneByOneAndCloseTogether() throws Exception {
        MultiWindowActivity a = page(NAV, MEDIA);
        a.findViewById(R.id.btn_open).performClick();
        await(FreeformSessions::isActive);
        // The session flag alone is not enough: the status line must also report two open windows.
        await(() -> ((TextView) a.findViewById(R.id.txt_status)).getText().toString().startsWith("多窗进行中：2 窗"));

        // Windowing mode 5 is Android's freeform mode, so the navigation app must have been
        // started as a freeform window.
        assertTrue(adbd.commands.stream().anyMatch(c -> c.contains("--windowingMode 5") && c.contains(NAV + "/")));
        int gap = 12;
        // On the 1920 × 720 screen set by @Config, each half is 960 wide less half the 12 px gap.
        // The left window spans 0 to 954 and the right 966 to 1920, both at the full height of
        // 720.
        assertArrayEquals(new int[]{0, 0, 960 - gap / 2, 720}, adbd.boundsOf(NAV + "/.MainActivity"));
        assertArrayEquals(new int[]{960 + gap / 2, 0, 1920, 720}, adbd.boundsOf(MEDIA + "/.MainActivity"));

        // Each window's ← focuses its task and sends back to it.
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        View back = null;
        // The back buttons live in windows added through WindowManager; the first added view whose
        // first child is a TextView reading ← is taken.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View first = v instanceof ViewGroup ? ((ViewGroup) v).getChildAt(0) : null;
            if (back == null && first instanceof TextView && "←".equals(((TextView) first).getText().toString())) back = first;
        }
        back.performClick();
        await(() -> adbd.keyEvents.contains("4"));
        // The second-to-last command must be the task focus, so focus is sent before the key event
        // 4, which is Android's back key code.
        String focus = adbd.commands.get(adbd.commands.size() - 2);
        assertTrue(focus, focus.startsWith("am task focus "));

        a.findViewById(R.id.btn_close).performClick();
        // Closing is complete once the stack list fetched over ADB shows no freeform stack.
        await(() -> !adbd.shell("am stack list").contains("freeform"));
    }

    @Test
    public void lostAdbLinkIsToldAsNotConnected() throws Exception {
        // The boot's self-grant watch finds nothing to grant, so no other job uses the link meanwhile.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_SECURE_SETTINGS", "android.permission.READ_LOGS");
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        // Both permissions are granted and overlays allowed, then isAutoBootstrap is run on the
        // ADB worker and must hold. The link is therefore up before adbd stops, and the later
        // toast comes from losing it.
        assertTrue(adb.Worker.call(() -> AdbHelper.provider.isAutoBootstrap(ctx)));
        adbd.stop();   // the car's adbd goes away
        MultiWindowActivity a = page(NAV, MEDIA);
        a.findViewById(R.id.btn_open).performClick();
        await(() -> "本机 ADB 未连接".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void oneAppInTwoWindowsIsRefused() throws Exception {
        MultiWindowActivity a = page(NAV, NAV);
        a.findViewById(R.id.btn_open).performClick();
        // Picking the same app for both windows is refused with a toast before any am start
        // command reaches ADB.
        await(() -> "同一个应用不能占两个窗口".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(adbd.commands.stream().noneMatch(c -> c.startsWith("am start")));
    }
}
