/*
 * Tests the original-car feature page. Each row's switch, once confirmed in its dialog, sends an
 * am command over ADB to stop or restart a car component and stores the new state in xp_orig.
 * setUp installs the media client package and points AdbClient at a fresh AdbdStandIn. confirm
 * taps a row, then the confirm button of the dialog that opens. The second test covers a row whose
 * package is not installed and a lost ADB link; in both cases the switch keeps its stored state.
 */
package com.welrerio.launcher;

import static com.welrerio.launcher.Pages.dialog;
import static com.welrerio.launcher.Pages.switchOf;
import static com.welrerio.launcher.Pages.tap;
import static com.welrerio.launcher.Pages.window;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import adb.AdbClient;
import adb.AdbHelper;
import standin.AdbdStandIn;

/** Original-car feature switches: a confirmed switch stops or restarts the car's component over ADB. */
@RunWith(RobolectricTestRunner.class)
public class OrigSettingsActivityTest {
    /**
     * This is the component behind the left-edge media window row. The test marks it as running so
     * that the stop has something to remove.
     */
    private static final String SLIDE = "com.leapmotor.mediaclient/.service.SlideService";
    private AdbdStandIn adbd;

    @Before
    public void setUp() throws Exception {
        adbd = AdbdStandIn.start(0);
        AdbClient.port = adbd.port();
        AdbHelper.provider = new AdbClient();
        Pages.install("com.leapmotor.mediaclient");
    }

    @After
    public void tearDown() {
        adbd.stop();
    }

    private static void confirm(View w, String row) {
        tap(w, row);
        tap(dialog(), "确定");
    }

    @Test
    public void confirmedSwitchStopsAndRestartsTheComponentOverAdb() throws Exception {
        OrigSettingsActivity page = Robolectric.buildActivity(OrigSettingsActivity.class).setup().get();
        View w = window(page);
        adbd.runningServices.add(SLIDE);
        confirm(w, "左侧边缘媒体窗");
        Pages.until(() -> ShadowToast.showedToast("左侧边缘媒体窗 已关闭"));
        assertTrue(adbd.commands.contains("am stopservice -n " + SLIDE));
        assertFalse(adbd.runningServices.contains(SLIDE));
        // The stored flag is read with true as its default, so only a written false passes.
        assertFalse(page.getSharedPreferences("xp_orig", 0).getBoolean("media", true));
        assertFalse(switchOf(w, "左侧边缘媒体窗").isChecked());

        confirm(w, "左侧边缘媒体窗");
        Pages.until(() -> ShadowToast.showedToast("左侧边缘媒体窗 已开启"));
        // Turning the row back on does not start the service directly. It sends the app's boot
        // broadcast to its LaunchReceiver.
        assertTrue(adbd.commands.contains("am broadcast -a com.leapmotor.action.BOOT_COMPLETED -n com.leapmotor.mediaclient/.receiver.LaunchReceiver"));
        assertTrue(switchOf(w, "左侧边缘媒体窗").isChecked());
    }

    @Test
    public void missingComponentOrAdbLeavesTheSwitchAsStored() throws Exception {
        OrigSettingsActivity page = Robolectric.buildActivity(OrigSettingsActivity.class).setup().get();
        View w = window(page);
        // This row's component belongs to a package that setUp does not install. The tap is turned
        // away with a toast, and no castscreen command is sent.
        tap(w, "右侧边缘副屏同显");
        assertTrue(ShadowToast.showedToast("车上没有这个组件，忽略"));
        assertTrue(adbd.commands.stream().noneMatch(c -> c.contains("castscreen")));

        adbd.stop();
        // The provider is replaced after the stop, so the confirm below goes through a client
        // created after the link went away.
        AdbHelper.provider = new AdbClient();
        confirm(w, "左侧边缘媒体窗");
        Pages.until(() -> ShadowToast.showedToast("本机 ADB 未连接"));
        // The failed command leaves the switch on, matching what was stored before.
        assertTrue(switchOf(w, "左侧边缘媒体窗").isChecked());

        tap(w, "返回");
        assertTrue(page.isFinishing());
    }
}
