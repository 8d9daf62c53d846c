package com.welrerio.launcher;

import static com.welrerio.launcher.Pages.tap;
import static com.welrerio.launcher.Pages.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.diag.AdbNotifier;
import app.launcher.IntentHelper;
import app.license.OnlineLicense;

/** Work log: collected on opening, written to the first writable folder, shared (path to the clipboard), cleared. */
@RunWith(RobolectricTestRunner.class)
public class WorkLogActivityTest {
    @Test
    public void collectsSharesAndClearsTheLog() throws Exception {
        WorkLogActivity page = Pages.open(WorkLogActivity.class, "worklog");
        Pages.until(() -> page.logFile != null);
        File log = new File(IntentHelper.exportDir(page), AdbNotifier.WORK_LOG);
        assertEquals(log, page.logFile);
        String text = Files.readString(log.toPath());
        assertTrue(text, text.startsWith("时间：") && text.contains("--- logcat ---"));
        // what the page promises: device code, licence state, permissions and the main switches
        assertTrue(text, text.contains("设备码：" + OnlineLicense.getDeviceCode(page) + "\n授权状态：未激活"));
        assertTrue(text, text.contains("\n权限：晓晓无障碍 未启用  方控无障碍 未启用  通知读取 未开启"));
        assertTrue(text, text.contains("\n关键配置：深浅色 跟随系统  DOCK 显示  灵动岛 开"));
        assertEquals(text.substring(0, Math.min(6000, text.length())), page.logView.getText().toString());

        View w = window(page);
        // The car has no app to share with: the log's path goes to the clipboard.
        tap(w, "分享日志");
        ClipboardManager cm = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(log.getAbsolutePath(), cm.getPrimaryClip().getItemAt(0).getText().toString());

        tap(w, "清空日志");
        assertTrue(ShadowToast.showedToast("已删除 1 个日志文件"));
        assertFalse(log.exists());
        tap(w, "分享日志");
        assertTrue(ShadowToast.showedToast("还没有日志，请先生成"));

        tap(w, "生成日志");
        assertEquals("正在采集日志…", page.logView.getText().toString());
        Pages.until(() -> page.logFile != null);
        assertTrue(log.isFile());
    }
}
