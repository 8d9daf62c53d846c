/*
 * Runs the licence gate and the activation screen against the local licence server that
 * StandInHttps starts, which refuses this car. Most tests enter through gate(): it creates
 * LauncherActivity, expects it to finish and start ActivationActivity, and sets up that activity
 * from the started intent. The tests press the screen's buttons and read the results from toasts,
 * dialogs, text views and the xp_trial and xp_license preferences. The trial tests depend on the
 * uses count persisting across activities within one test, so the order of clicks inside a test
 * matters.
 */
package com.welrerio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import app.launcher.ThemeColors;

import standin.StandInHttps;

/** The licence gate and the activation screen against the licence server stand-in, which always refuses. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivationActivityTest {

    /**
     * Started once for the class; the account login, activation and recheck requests all go to it.
     */
    @BeforeClass public static void server() throws Exception {
        StandInHttps.start();
    }

    /** The HOME start as the car does it: the gate sends an unlicensed car to the activation screen. */
    private static ActivationActivity gate() {
        Application app = RuntimeEnvironment.getApplication();
        // a finish() in onCreate ends the activity there, as Android does: create only
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).create().get();
        // isFinishing confirms the unlicensed car was turned away before the desktop appeared.
        assertTrue(home.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, ActivationActivity.class), next.getComponent());
        // setup() runs the full lifecycle up to resume, so the screen's views exist and are shown
        // when read.
        return Robolectric.buildActivity(ActivationActivity.class, next).setup().get();
    }

    private static String text(ActivationActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first shown view of the type, skipping an ImageView with no
     * drawable so an empty icon isn't taken for the QR code; returns null when nothing matches.
     */
    private static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v) && v.isShown() && !(v instanceof ImageView && ((ImageView) v).getDrawable() == null)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                V f = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test public void gateShowsDeviceCodeQrAndKeepsTheUser() throws Exception {
        ActivationActivity a = gate();
        // The shown device code must equal legacyDeviceCode and be 16 characters long.
        assertEquals(ActivationActivity.legacyDeviceCode(a), text(a, R.id.txt_device_code));
        assertEquals(16, text(a, R.id.txt_device_code).length());
        assertEquals("未激活：尚未联网核验", text(a, R.id.txt_activation_status));

        // Back is refused with a toast and the activity stays, so the gate can only be passed by
        // activating or by the trial.
        a.onBackPressed();
        assertTrue(ShadowToast.showedToast("请先完成订阅并激活；或点左栏最下方「暂不激活」限时体验"));
        assertFalse(a.isFinishing());

        // the subscription QR code in the pay dialog, with the device code to quote
        a.findViewById(R.id.btn_pay).performClick();
        View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ImageView qr = find(dlg, ImageView.class);
        // The cast fails unless the QR is a BitmapDrawable, and a non-null bitmap shows it was
        // drawn.
        assertNotNull(((android.graphics.drawable.BitmapDrawable) qr.getDrawable()).getBitmap());
        a.dismissDialog();

        // account QR: the stand-in hands out a challenge that is never confirmed
        a.findViewById(R.id.btn_account_login).performClick();
        // Waits for the server's challenge id; once it is set the panel shows and the status line
        // carries the bind URL.
        Pages.until(() -> a.mQrChallengeId != null && !a.mQrChallengeId.isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.account_qr_panel).getVisibility());
        assertTrue(text(a, R.id.txt_account_qr_status).startsWith("https://licensing.example/xp/bind?c="));
    }

    /** The code field's hint 粘贴激活码, and the dialogs 去付款, 下载新版 and 查看完整免责声明 open, read in the light theme (white dialogs) and the dark one. */
    @Test public void pageTextsHintsAndDialogsReadInBothThemes() {
        // Runs the checks once per theme mode, 1 and 2, building a new screen after each setMode
        // so it takes that mode's colours.
        for (int mode : new int[] {1, 2}) {
            ThemeColors.setMode(RuntimeEnvironment.getApplication(), mode);
            ActivationActivity a = gate();
            // An empty list from Pages.unreadable is the pass condition; the mode in the message
            // tells which theme failed.
            assertEquals("mode " + mode, Collections.emptyList(), Pages.unreadable(a.findViewById(R.id.edit_code)));
            for (int button : new int[] {R.id.btn_pay, R.id.btn_download, R.id.btn_view_disclaimer}) {
                a.findViewById(button).performClick();
                Pages.idle();
                // android.R.id.custom is the dialog's custom content area, so only the screen's
                // own dialog content is checked.
                assertEquals("mode " + mode, Collections.emptyList(), Pages.unreadable(Pages.dialog().findViewById(android.R.id.custom)));
                a.dismissDialog();
            }
        }
    }

    @Test public void activationAndRecheckAreRefused() throws Exception {
        ActivationActivity a = gate();
        a.findViewById(R.id.btn_activate).performClick();
        // Activation is refused until the disclaimer box is ticked.
        assertTrue(ShadowToast.showedToast("请先阅读并勾选同意《免责声明》"));

        a.findViewById(R.id.cb_disclaimer).performClick();
        ((EditText) a.findViewById(R.id.edit_code)).setText(" AB12 CD34\n");
        a.findViewById(R.id.btn_activate).performClick();
        assertTrue(ShadowToast.showedToast("激活失败：激活码无效，本机（" + a.devHex() + "）未开通"));
        // A refused code is not stored: activation_code stays empty.
        assertEquals("", a.getSharedPreferences("xp_license", 0).getString("activation_code", ""));
        assertEquals("未激活：授权服务器未开通本机（设备码 " + a.devHex() + "）", text(a, R.id.txt_activation_status));

        a.findViewById(R.id.btn_recheck).performClick();
        // Waits until mRechecking turns false, the end of the recheck, before checking its failure
        // toast.
        Pages.until(() -> !a.mRechecking);
        assertTrue(ShadowToast.showedToast("校验失败：暂时连不上授权服务器，请稍后重试，或点「下载新版」自救。"));
        assertFalse(a.isFinishing());
    }

    @Test public void badlySignedHotConfigIsIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This config would allow back and rename the trial button; with a signature file that
        // doesn't verify, the default label stays and back is still refused.
        Files.write(new File(app.getFilesDir(), "hot_config.json").toPath(),
                "{\"gate\":{\"allow_back\":true},\"ui\":{\"trial_button\":\"随便用\"}}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(app.getFilesDir(), "hot_config.sig").toPath(), "AAAAAAAAAAAAAAAAAAAAAA==".getBytes(StandardCharsets.UTF_8));
        ActivationActivity a = gate();
        assertEquals("暂不激活，先用桌面（限时体验）", text(a, R.id.btn_trial_later));
        a.onBackPressed();
        assertFalse(a.isFinishing());
    }

    @Test public void trialTwiceThenNoMoreEvenAfterExpiry() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences trial = app.getSharedPreferences("xp_trial", 0);
        ActivationActivity a = gate();
        a.findViewById(R.id.btn_trial_later).performClick();
        assertTrue(ShadowToast.showedToast("已进入限时体验（10 分钟），期间可正常使用桌面"));
        long left = trial.getLong("expires_at", 0) - System.currentTimeMillis();
        // The trial lasts 10 minutes: 600 000 ms less the few ms since the click, so more than 590
        // 000 and at most 600 000.
        assertTrue(left > 590_000 && left <= 600_000);
        Intent home = shadowOf(app).getNextStartedActivity();
        LauncherActivity desk = Robolectric.buildActivity(LauncherActivity.class, home).setup().get();
        // ten minutes on: the desktop's 30 s tick finds the trial over and returns to the gate; the use stays counted
        trial.edit().putLong("expires_at", System.currentTimeMillis() - 1).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(desk.isFinishing());
        // uses stays 1: expiry does not give the use back.
        assertEquals(1, trial.getInt("uses", 0));

        // The intent the desktop started on expiry reopens the gate; the second trial click
        // finishes it at once and counts use 2.
        a = Robolectric.buildActivity(ActivationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        a.findViewById(R.id.btn_trial_later).performClick();
        assertTrue(a.isFinishing());
        assertEquals(2, trial.getInt("uses", 0));
        // Empties the started-activity queue so the final null check sees only what the third
        // click starts.
        shadowOf(app).clearNextStartedActivities();

        // Built without an intent; with uses at 2 the third trial is refused and nothing starts.
        a = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        a.findViewById(R.id.btn_trial_later).performClick();
        assertTrue(ShadowToast.showedToast("限时体验次数已用完，请完成订阅后使用桌面"));
        assertFalse(a.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test public void clearingTheLicenceCacheEndsTheTrialAndGivesNoTrialBack() {
        Application app = RuntimeEnvironment.getApplication();
        // Uses up both trials, one from the gate and one from a fresh screen.
        gate().findViewById(R.id.btn_trial_later).performClick();
        ActivationActivity a = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        a.findViewById(R.id.btn_trial_later).performClick();
        assertEquals(2, app.getSharedPreferences("xp_trial", 0).getInt("uses", 0));
        shadowOf(app).clearNextStartedActivities();

        // long press on 我已付款 · 立即校验, then 清除并重启: the desktop restarts behind the gate
        a = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        a.findViewById(R.id.btn_recheck).performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the posted clear and restart run before the toast and the
        // started LauncherActivity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("已清除本机授权缓存，正在重启桌面…"));
        assertEquals(new ComponentName(app, LauncherActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
        // The restarted desktop is gated again, and uses still counts both trials, so clearing the
        // cache gives none back.
        a = gate();
        a.findViewById(R.id.btn_trial_later).performClick();
        assertTrue(ShadowToast.showedToast("限时体验次数已用完，请完成订阅后使用桌面"));
        assertFalse(a.isFinishing());
    }

    @Test public void statusLineShowsTheRefusalOnceTheBootsWatchRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivationActivity a = gate();
        assertEquals("未激活：尚未联网核验", text(a, R.id.txt_activation_status));
        // the boot's step 授权守护 asks for the licence watch; as the system does, it is created and started
        ComponentName watch = new ComponentName(app, com.welrerio.launcher.activation.LicenseWatchService.class);
        // One-element array so the lambda can hand back the intent it found.
        Intent[] started = {null};
        Pages.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Drains every started-service intent on each pass, keeping the one for
            // LicenseWatchService.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) if (watch.equals(i.getComponent())) started[0] = i;
            return started[0] != null;
        });
        // Creates the service and delivers the start command with flags 0 and start id 1, as the
        // system would after the boot step's start request.
        org.robolectric.android.controller.ServiceController<?> c = Robolectric.buildService(com.welrerio.launcher.activation.LicenseWatchService.class, started[0]).create().startCommand(0, 1);
        // the screen's 2 s poll shows the watch's verdict: the server refuses this car
        Pages.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return text(a, R.id.txt_activation_status).equals("未激活：授权服务器未开通本机（设备码 " + a.devHex() + "）");
        });
        c.destroy();
    }
}
