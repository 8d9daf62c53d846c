/*
 * Tests the permission centre page, opened through the OPEN_SETTINGS broadcast, against an
 * AdbdStandIn that each test starts and stops. Rows are found and tapped by their text through
 * Pages, and each row's value text shows its status. Some taps take effect only later, so the
 * tests advance the looper by 1.6 s, or poll with Pages.until, before reading the rows again. The
 * ADB tests cover turning the bootstrap off, reconnecting, the wireless ADB start, and what the
 * row shows when the link is lost and comes back.
 */
package com.welrerio.launcher;

import static com.welrerio.launcher.Pages.switchOf;
import static com.welrerio.launcher.Pages.tap;
import static com.welrerio.launcher.Pages.value;
import static com.welrerio.launcher.Pages.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import adb.AdbClient;
import adb.AdbHelper;
import adb.Worker;
import app.diag.AdbNotifier;
import standin.AdbdStandIn;

/** Permission centre: status rows and their taps, the ADB bootstrap switch, wireless ADB and self-grant. */
@RunWith(RobolectricTestRunner.class)
public class PermissionCenterActivityTest {
    private AdbdStandIn adbd;

    @Before
    public void setUp() throws Exception {
        adbd = AdbdStandIn.start(0);
        AdbClient.port = adbd.port();
        AdbHelper.provider = new AdbClient();
    }

    @After
    public void tearDown() {
        adbd.stop();
    }

    @Test
    public void statusRowsOpenTheirSettingsAndSelfGrantRegistersTheServices() {
        PermissionCenterActivity page = Pages.open(PermissionCenterActivity.class, "perm");
        View w = window(page);
        // Before the tap, the voice accessibility service reads as not enabled, with a hint to
        // tap.
        assertEquals("未启用（点击开启）", value(w, "无障碍 · 晓晓语音"));
        tap(w, "无障碍 · 晓晓语音");
        assertTrue(ShadowToast.showedToast("已提交，稍等 1-2 秒生效"));
        // 1.6 s of looper time covers the delayed refresh the toast announces. Only the tapped
        // accessibility service turns on; the key service stays off.
        shadowOf(page.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals("已启用", value(w, "无障碍 · 晓晓语音"));
        assertEquals("未启用（点击开启）", value(w, "无障碍 · 方控按键"));

        tap(w, "通知读取");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        tap(w, "悬浮窗");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(page).getNextStartedActivity().getAction());

        tap(w, "一键自授权");
        // 7101 is the request code the page uses for its runtime permission request. The test
        // grants the permission and answers the callback by hand, as the system dialog would.
        assertEquals(7101, shadowOf(page).getLastRequestedPermission().requestCode);
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.onRequestPermissionsResult(7101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertTrue(ShadowToast.showedToast("定位已允许"));
        // After the location grant, the self-grant has also turned on the key accessibility
        // service and notification access; all are read after the same 1.6 s.
        shadowOf(page.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals("已启用", value(w, "无障碍 · 方控按键"));
        assertEquals("已开启", value(w, "通知读取"));
        assertEquals("已允许", value(w, "定位"));
    }

    @Test
    public void adbRowsReconnectBootstrapAndGrant() throws Exception {
        PermissionCenterActivity page = Pages.open(PermissionCenterActivity.class, "perm");
        View w = window(page);
        // The bootstrap starts out enabled, and a single tap turns it off in AdbHelper's stored
        // setting.
        assertTrue(switchOf(w, "ADB 自举").isChecked());
        tap(w, "ADB 自举");
        assertFalse(AdbHelper.isAutoBootstrapEnabled(page));
        assertTrue(ShadowToast.showedToast("已关闭：不再自动开无线 ADB，需要时手动开"));

        tap(w, "本机 ADB");
        Pages.until(() -> "已连接".equals(value(w, "本机 ADB")));

        // The car's adbd already listens: the bootstrap logs it, connects and grants the overlay over ADB.
        String line = "127.0.0.1:5555 已在监听，直接连本机 ADB";
        // The log is counted by splitting on the line: n occurrences give n+1 pieces, and -1 keeps
        // a trailing empty piece so a final occurrence still counts. The wait below needs a new
        // occurrence, not one already logged.
        int before = AdbNotifier.adbBootLog(page).split(line, -1).length;
        tap(w, "一键开启无线 ADB");
        Pages.until(() -> AdbNotifier.adbBootLog(page).split(line, -1).length > before);
        // The overlay grant appears as this package's SYSTEM_ALERT_WINDOW appops entry set to
        // allow in the AdbdStandIn's global map.
        Pages.until(() -> "allow".equals(adbd.global.get("appops:" + page.getPackageName() + ":SYSTEM_ALERT_WINDOW")));
    }

    @Test
    public void lostAdbLinkShowsNotConnectedAndTheTapConnectsAgain() throws Exception {
        // The boot's self-grant watch finds nothing to grant, so no other job uses the link meanwhile.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS, Manifest.permission.READ_LOGS);
        ShadowSettings.setCanDrawOverlays(true);
        // The link must work before adbd stops, so the page opens after a successful connection.
        assertTrue(Worker.call(() -> AdbHelper.provider.isAutoBootstrap(RuntimeEnvironment.getApplication())));
        adbd.stop();   // the car's adbd goes away
        PermissionCenterActivity page = Pages.open(PermissionCenterActivity.class, "perm");
        View w = window(page);
        // With the link gone, the row reads as not connected, with a hint to tap and reconnect.
        assertEquals("未连接（点击重连）", value(w, "本机 ADB"));
        tap(w, "本机 ADB");   // still away: the try fails
        Pages.until(() -> "未连接（点击重连）".equals(value(w, "本机 ADB")));
        // The new AdbdStandIn may listen on another port, so AdbClient.port is set again before
        // the reconnect tap.
        adbd = AdbdStandIn.start(0);
        AdbClient.port = adbd.port();
        tap(w, "本机 ADB");
        Pages.until(() -> "已连接".equals(value(w, "本机 ADB")));
    }
}
